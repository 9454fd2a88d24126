/*
 * Entry point: main only constructs an Editor and keeps no reference to it.
 */
import gui.Editor;

public class Starter {

	public static void main(String[] args) {
		new Editor();
	}

}
