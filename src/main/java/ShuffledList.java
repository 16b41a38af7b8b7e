/**
 * Builds a reordered copy of parallel value and weight arrays, keeping each value paired with its
 * weight, and keeps the name as the question. Indices are drawn at random, and a drawn index is
 * kept only if it has not been drawn before. The values array needs at least as many elements as
 * weights.
 */
final class ShuffledList {
   final String question;
   final String[] values;
   final int[] weights;
   
   ShuffledList(String name, String[] values, int[] weights) {
      int[] sources = new int[weights.length];
      int[] targets = new int[weights.length];
      int targetIndex = 0;
      
      for (int i = 0; i < targets.length; ++i) {
         // -1 marks an unfilled slot, so it never matches a drawn index.
         targets[i] = -1;
      }
      for (int i = 0; i < weights.length; ++i) {
         boolean placed = false;
         int next = -1;
         // pick random indices until one is found that was not used yet
         while (!placed) {
            boolean alreadyFound = false;
            next = GameScreen.randomRange(0, weights.length - 1);
            for (int k = 0; k < targets.length; ++k) {
               if (targets[k] == next) {
                  alreadyFound = true;
               }
            }
            if (!alreadyFound) {
               targets[targetIndex++] = next;
               placed = true;
            }
         }
         sources[i] = next;
      }
      this.values = new String[values.length];
      this.weights = new int[weights.length];
      for (int i = 0; i < weights.length; ++i) {
         this.values[i] = values[sources[i]];
         this.weights[i] = weights[sources[i]];
      }
      this.question = name;
   }
}
