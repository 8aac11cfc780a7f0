package psdi.util;

/**
 * A set of bit flags in a long.
 */
public class BitFlag {

	private long flags;

	public BitFlag(int flags) {
		this.flags = flags;
	}

	public BitFlag(long flags) {
		this.flags = flags;
	}

	/**
	 * True when every bit of the given flags is set.
	 */
	public boolean isFlagSet(long flag) {
		// A zero mask always counts as set. With several bits, all must be on, not just any.
		return (flags & flag) == flag;
	}

	public void setFlag(long flag, boolean on) {
		if (on)
			flags |= flag;
		else
			flags &= ~flag;
	}

	/**
	 * Sets the given bits, keeping the others.
	 */
	public void setFlags(long flag) {
		flags |= flag;
	}
}
