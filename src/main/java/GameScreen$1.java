/**
 * Holds a pair of arrays, names and indices, each two elements long at first; static accessors
 * take the owning instance, and each setter stores the array it is given and returns it.
 */
final class GameScreen$1 {

	private String[] names = new String[2];
	private int[] indices = new int[2];

	static int[] setIndices(GameScreen$1 owner, int[] indices) {
		owner.indices = indices;
		return indices;
	}

	static int[] getIndices(GameScreen$1 owner) {
		return owner.indices;
	}

	static String[] setNames(GameScreen$1 owner, String[] names) {
		owner.names = names;
		return names;
	}

	static String[] getNames(GameScreen$1 owner) {
		return owner.names;
	}
}
