/*
 * Classifies a card number by brand from its first four digits and checks the Luhn checksum.
 * getCreditCardType strips spaces and tries the brand patterns in the order of their type
 * constants. It returns the first match, or INVALID_CC_TYPE if none matches. The isX helpers
 * compare against that result.
 */
package com.mividex.models;

public class CreditCard {
	public static final int VISA_CC_TYPE = 0;
	private static final String VISA_TYPE = "^4[0-9]{3}?";
	
	public static final int MASTERCARD_CC_TYPE = 1;
	private static final String MC_TYPE = "^5[1-5][0-9]{2}$";
	
	public static final int AMEX_CC_TYPE = 2;
	private static final String AMEX_REG_TYPE = "^3[47][0-9]{2}$";
	
	public static final int DISCOVER_CC_TYPE = 3;
	private static final String DISCOVER_TYPE = "^6(?:011|5[0-9]{2})$";
	
	public static final int DINERS_CLUB_CC_TYPE = 4;
	private static final String DINERS_CLUB_TYPE = "^3(?:0[0-5]|[68][0-9])[0-9]$";
	
	public static final int INVALID_CC_TYPE = 5;
	
	private static final String TAG = "CreditCard";
	
	public static int getCreditCardType(String ccNumber){
		ccNumber = ccNumber.replace(" ", "");
		int type = INVALID_CC_TYPE;
		
		// After spaces are stripped, fewer than four characters gives INVALID_CC_TYPE.
		if (ccNumber.length() >= 4) {
			
			ccNumber = ccNumber.substring(0, 4);
			// The loop index doubles as the type constant, so each i from 0 to 4 picks its own
			// pattern. With "5500", the Visa pattern fails and the Mastercard pattern
			// ^5[1-5][0-9]{2}$ matches, giving 1.
			for (int i = 0; i < 5; i++) {
				String reg = null;
				
				switch(i){
				case INVALID_CC_TYPE:  break;
				case VISA_CC_TYPE: reg = VISA_TYPE; break;   //Visa
				case MASTERCARD_CC_TYPE: reg = MC_TYPE; break;  //Master Card
				case AMEX_CC_TYPE: reg = AMEX_REG_TYPE; break;  //Amex
				case DISCOVER_CC_TYPE: reg = DISCOVER_TYPE; break;  //Discover
				case DINERS_CLUB_CC_TYPE: reg = DINERS_CLUB_TYPE; break;  //Diner's Club
				}
				
				if (reg != null){
					boolean match = ccNumber.matches(reg);
					if (match) {
						type = i;
						break;
					}
				}
			}
		}
		
		return type;
	}
	
	public static boolean isValidNumber(String ccNumber){ //TODO
		getCreditCardType(ccNumber);
		return false;
	}
	
	/**
	 * Walks the digits from the right and doubles every second one. When a doubled digit exceeds
	 * 9, n%10+1 equals n-9 for 10 to 18. For example, "79927398713" sums to 70, so it passes. Any
	 * non-digit character makes parseInt throw NumberFormatException.
	 */
	public static boolean isLuhnValid(String ccNumber){
		ccNumber = ccNumber.replace(" ", "");
		int[] ccDigits = new int[ccNumber.length()];
		for (int i = 0; i < ccDigits.length; i++) {
			ccDigits[i] = Integer.parseInt(ccNumber.substring(i, i + 1));
		}
		int sum = 0;
		  boolean alternate = false;
		  for (int i = ccDigits.length - 1; i >= 0; i--)
		  {
		   int n = ccDigits[i];
		   if (alternate)
		   {
		    n *= 2;
		    if (n > 9)
		    {
		     n = (n % 10) + 1;
		    }
		   }
		   sum += n;
		   alternate = !alternate;
		  }
		return (sum % 10 == 0);
	}
	
	public static boolean isVisaMCDiscover(String creditCard){
		creditCard = creditCard.replace(" ", "");
		
		return (getCreditCardType(creditCard) == VISA_CC_TYPE ||
				getCreditCardType(creditCard) == MASTERCARD_CC_TYPE ||
				getCreditCardType(creditCard) == DISCOVER_CC_TYPE); 
		
	}

	public static boolean isAmex(String creditCard) {
		return getCreditCardType(creditCard.replace(" ", "")) == AMEX_CC_TYPE;
	}

	public static boolean isDinersClub(String creditCard) {
		return getCreditCardType(creditCard.replace(" ", "")) == DINERS_CLUB_CC_TYPE;
	}
}
