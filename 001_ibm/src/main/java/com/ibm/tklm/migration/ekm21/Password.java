/*
 * Reads the JDBC password from the console while a Password$PasswordMask thread runs, and keeps it
 * for getJdbcPassword, which returns null until readJdbcPassword has run. The static initializer
 * decodes two names: index 0 is the message key for the prompt, index 1 is passed to the
 * PropertyResource constructor.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.tklm.common.nls.PropertyResource;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Password {

	private BufferedReader br = null;
	private String jdbcPassword = null;
	private static PropertyResource pr;

    private String promptPassword(String prompt)
    {
    	Password$PasswordMask pm = new Password$PasswordMask(this);
    	pm.start();
    	pm.setMask(true);
    	System.out.print(prompt);
    	String userInput = null;
    	// The reader is created once and reused, so input buffered past one line is kept for later
    	// prompts.
    	if (br == null) {
    		br = new BufferedReader(new InputStreamReader(System.in));
    	}
    	try {
    		// An IOException is swallowed and leaves userInput null, which becomes the stored
    		// password.
    		userInput = br.readLine();
    	}
    	catch (IOException ioe) {
    	}
    	// Masking is switched off before done is set, and the caller then spins on isAlive until
    	// the mask thread has exited.
    	pm.setMask(false);
    	pm.setDone(true);
    	while (pm.isAlive()); // Block while password thread is active.
    	return userInput;
    }
    public void readJdbcPassword() {
    	 jdbcPassword = promptPassword(pr.getString(names[0]));
    }
    public String getJdbcPassword() {
    	return jdbcPassword;
    }

    private static final String[] names;
    static  {
		String[] target; String value; int pos; 
		target = new String[2];
		for (int i1=0; ; i1++) 
			{
			switch (i1) {
			case 0:
				value = decodeChars("".toCharArray());
				pos = 0;
				target[pos] = value;
				continue;
			case 1:
				value = decodeChars("".toCharArray());
				pos = 1;
				target[pos] = value;
				break;
			}
			break;
			}
		names = target;
		// pr is built only after names is filled, since it reads names[1].
		pr = new PropertyResource(names[1]);

	}
	// XORs each character with a key cycling over five values.
	private static String decodeChars(char[] orig) {
			char[] ans = orig;
			char mask = 0;
			if (ans.length > 0)
				for (int i = 0; i < ans.length; ++i) {
					switch (i % 5) {
					case 0:
						mask = '9';
						break;
					case 1:
						mask = 'Q';
						break;
					case 2:
						mask = 'c';
						break;
					case 3:
						mask = '#';
						break;
					default:
						mask = '.';
						break;
					}
					ans[i] = (char) (ans[i] ^ mask);
				}
			return new String(ans).intern();

		}
}
