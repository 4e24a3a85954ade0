package app.dialog;

import java.util.ArrayDeque;
import java.util.Deque;

public final class DialogStack {
	/**
	 * Every dialog passed to inflate is pushed, newest first; null is ignored.
	 */
	private static Deque<BaseDialog> stack = new ArrayDeque<BaseDialog>();

	
	public static void push(BaseDialog d) {
		if (d != null) stack.push(d);
	}
}
