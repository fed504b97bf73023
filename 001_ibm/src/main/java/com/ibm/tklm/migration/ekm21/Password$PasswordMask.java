/*
 * Background thread that, while its mask flag is set, prints maskText to standard output and
 * sleeps one millisecond, repeating until setDone(true) is called. run raises the thread to
 * maximum priority for the loop and restores the earlier priority in a finally block.
 */
package com.ibm.tklm.migration.ekm21;

class Password$PasswordMask extends Thread {
	private volatile boolean done = false;
	private boolean mask = false;

	/**
	 * The Password argument is not stored or used.
	 */
	Password$PasswordMask(Password password) {}

	private final static String maskText;

	static  {
		String value = decodeChars("".toCharArray());


		maskText = value;
	}
	// XORs each character with a key cycling over five values.
	private static String decodeChars(char[] orig) {
			char[] ans = orig;
			char mask = 0;
			if (ans.length > 0)
				for (int i = 0; i < ans.length; ++i) {
					switch (i % 5) {
					case 0:
						mask = '\t';
						break;
					case 1:
						mask = '\177';
						break;
					case 2:
						mask = 'v';
						break;
					case 3:
						mask = 'R';
						break;
					default:
						mask = 'Y';
						break;
					}
					ans[i] = (char) (ans[i] ^ mask);
				}
			return new String(ans).intern();

		}
	public void run() {
		int priority = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		try
		{
			// With mask false the loop spins without printing or sleeping until done turns true.
			while (!this.done) {
				if (this.mask) {
					System.out.print(maskText);
					try {
						Thread.currentThread(); Thread.sleep(1L);
					} catch (InterruptedException ie) {}
				}
			}
		}
		finally {
			Thread.currentThread().setPriority(priority);
		}
	}

	void setDone(boolean done) {
		this.done = done;
	}

	void setMask(boolean mask) {
		this.mask = mask;
	}
    public void destroy() {}

}
