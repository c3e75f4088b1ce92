/*
 * Combines two jobs: static helpers that resolve resource ids by type and name at runtime, and an
 * instance that checks a passcode's bytes for weak patterns and picks a message from a caller's
 * table. The constructor runs analyzePassword to set the pattern flags. findMatchingMessage then
 * reads those flags and calls clearState, which resets them and zeroes the password, so each
 * instance serves a single lookup.
 */
package com.soltato.lib_passcode.ui;

import android.content.Context;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * PasscodePolicy Class - 리소스 조회 및 패스코드 패턴 검사
 *
 */
public class PasscodePolicy {
	
	static public int getIdResource(Context context, String name) {
		return lookupResource(context, "id/" + name);
	}
	
	static public int getStringResource(Context context, String name) {
		return lookupResource(context, "string/" + name);
	}
	
	static public int getLayoutResource(Context context, String name) {
		return lookupResource(context, "layout/" + name);
	}
	
	static public int getDrawableResource(Context context, String name) {
		return lookupResource(context, "drawable/" + name);
	}
	
	static public int getDimenResource(Context context, String name) {
		return lookupResource(context, "dimen/" + name);
	}
	
	/**
	 * getIdentifier with a "type/name" path and null default type searches the app's own package
	 * and returns 0 when no such resource exists, so the getters above give 0 for a missing name.
	 */
	static private int lookupResource(Context context, String resPath) {
		return context.getResources().getIdentifier(resPath, null, context.getPackageName());
	}

	// 아스키 범위 밖 (Non Alphanumeric)
	private boolean hasNonAlphanumeric = false;
	// 같은 글자 반복
	private boolean allSameChar = false;
	// 연속된 오름차순 or 내림차순
	private boolean ascendingDescending = false;
	// 쌍으로 반복
	private boolean pairRepeat = false;
	// 두 글자 반복
	private boolean twoCharRepeat = false;

	/**
	 * Matched with contains against table keys, so a key only needs to include the marker to be
	 * tied to its flag.
	 */
	private String equalCharKey = "KEY_EQUAL_CHARACTER";
	private String ascendingDescendingKey = "KEY_ASCENDING_DESCENDING";
	private String repeatCharKey = "KEY_2CHARACTER_REPEAT";
	private String doubleRepeatKey = "KEY_2EQUAL_CHARACTER_REPEAT";
	private String notNumberEnglishKey = "KEY_NOT_NUMBER_ENGLISH";

	/**
	 * 입력된 passcode
	 */
	private byte[] password = null;
	
	/**
	 * The array is stored by reference, not copied, so the zeroing in clearState also wipes the
	 * caller's array.
	 */
	public PasscodePolicy(byte[] password) {
		this.password = password;
		analyzePassword();
	}

	/**
	 * policy name table 에서 조건에 맞는 value값을 가져오는 메소드
	 * 
	 * @param nameTable
	 * @return (String) value
	 */
	public String findMatchingMessage(Hashtable nameTable) {
		
		if(nameTable == null) {
			return null;
		}
		
		String message = null;    

		Iterator iter = nameTable.entrySet().iterator();

		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String name = (String) entry.getKey();
			String value = (String) entry.getValue();

			if(name == null || value == null) {
				continue;
			}

			// Entries are scanned in Hashtable order and the first match wins; a key found
			// literally inside the passcode text returns its value before any flag check, and keys
			// without "KEY_" are used only this way.
			if(new String(password).contains(name)) {
				message = value;
				break;
			} else if(name.contains("KEY_") == false) {
				continue;
			}
						
			if(name.contains(equalCharKey) && allSameChar == true) {
				message = value;
				break;
			}
			
			if(name.contains(repeatCharKey) && twoCharRepeat == true) {
				message = value;
				break;
			}

			if(name.contains(doubleRepeatKey) && pairRepeat == true) {
				message = value;
				break;
			}			

			if(name.contains(ascendingDescendingKey) && ascendingDescending == true) {
				message = value;				
				break;
			}

			if(name.contains(notNumberEnglishKey) && hasNonAlphanumeric == true) {
				message = value;
				break;
			}
		}

		clearState();
		return message;
	}   

	private void clearState() {
		
		hasNonAlphanumeric = false;
		allSameChar = false;
		pairRepeat = false;
		twoCharRepeat = false;
		ascendingDescending = false;
		
		int j = password.length;
		for(int i=0;i < j;i++) {
			password[i] = 0;
		}
		password = null;
	}

	private void analyzePassword() {

		int equalCount = 0;
		int ascendingCount = 0;
		int descendingCount = 0;
		int doubleRepeatCount = 0;
		int twoCharCount = 0;

		int j = password.length;
		
		for(int i=0;i < j;i++) {
			if(i < j - 1 && password[i] == password[i + 1]) {
				equalCount++;
			} 

			if(i < j - 1 && password[i] == password[i + 1] + 1) {
				descendingCount++;
			} 

			if(i < j - 1 && password[i] == password[i + 1] - 1) {
				ascendingCount++;
			} 

			if(i%2 == 0 && i < j - 3) {
				if(password[i] == password[i + 2] && 
						password[i + 1] == password[i + 3]) {
					twoCharCount++;                            			
				}     			
			}

			if(i%2 == 0 && i < j - 1) {
				if(password[i] == password[i + 1]) {
					doubleRepeatCount++;      				
				}     			
			}

			// Any byte outside ASCII 0-9, A-Z and a-z sets the flag and stops the loop, so the
			// counts cover only the bytes before it.
			if(password[i] < 0x30 || password[i] > 0x39) {
				if(password[i] < 0x41 || password[i] > 0x5A) {
					if(password[i] < 0x61 || password[i] > 0x7A) {
						hasNonAlphanumeric = true;
						break;
					}
				}
			}
		}

		// At most one pattern flag is set, checked in this order: "1111" has 3 equal neighbours
		// out of j - 1 = 3, and "4321" has 3 descending steps.
		if(equalCount == j - 1) {
			allSameChar = true;
			return ;
		}

		if(descendingCount == j - 1 || ascendingCount == j - 1) {
			ascendingDescending = true;
			return ;
		}

		// For "121212", even offsets 0 and 2 each repeat two positions later, so 2 + 1 equals 6/2;
		// "112233" fails here, but its three equal even-offset pairs match the next check.
		if(twoCharCount + 1 == j/2 + j%2) {
			twoCharRepeat = true;
			return ;
		}

		if(doubleRepeatCount == j/2 + j%2) {
			pairRepeat = true;
			return ;
		}

		return;
	}
}
