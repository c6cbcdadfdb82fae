package biz.evvimex.middleware.povisioning.utilities;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a 16-character password with at least one uppercase letter, lowercase letter, digit and
 * symbol, each at a random position.
 */
public class GeneratePasswordUtility {

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String generateRandomPassword() {
		
		// Slots start null, and a null slot marks a position not yet filled.
		String[] passwordChars = new String[16];  //16 characters
		int length = passwordChars.length;
		
		List<MinimumRequrement> minimumRequirements = new ArrayList<MinimumRequrement>();
		
		//Create list of rules that we will use to choose how the program will pick a random char to store
		String[] ruleNames = {"UPPERCASE", "LOWERCASE", "INTEGERS", "SPECIAL"};
		
		MinimumRequrement uppercaseRequirement = new MinimumRequrement("UPPERCASE", 1);
		MinimumRequrement lowercaseRequirement = new MinimumRequrement("LOWERCASE", 1);
		MinimumRequrement integersRequirement = new MinimumRequrement("INTEGERS", 1);
		MinimumRequrement specialRequirement = new MinimumRequrement("SPECIAL", 1);
		
		minimumRequirements.add(uppercaseRequirement);
		minimumRequirements.add(lowercaseRequirement);
		minimumRequirements.add(integersRequirement);
		minimumRequirements.add(specialRequirement);
		
		//Fill in minimum requirements
		for (int i = 0; i < minimumRequirements.size(); i++)
		{
			// Each minimum places that many chars of its rule into distinct free slots. The
			// minimums (4 here) must not exceed the 16 slots.
			for (int j = 0; j < minimumRequirements.get(i).minimum; j++)
			{
				// A rule that matches no case places nothing.
				switch(minimumRequirements.get(i).rule)			//Switch case to get the correct char for that spot
				{
					case "UPPERCASE":
						passwordChars[getRandomUndefinedPosition(passwordChars, length)] = ("" + (char)getRandomInt(65, 91));
						break;
					case "LOWERCASE":
						passwordChars[getRandomUndefinedPosition(passwordChars, length)] = ("" + (char)getRandomInt(97, 123));
						break;
					case "INTEGERS":
						// Digits are appended as the numbers 0 to 9, not cast to char.
						passwordChars[getRandomUndefinedPosition(passwordChars, length)] = ("" + getRandomInt(0, 10));
						break;
					case "SPECIAL":
						// Code points 58 to 64 are the ASCII punctuation between '9' and 'A'.
						passwordChars[getRandomUndefinedPosition(passwordChars, length)] = ("" + (char)getRandomInt(58, 65));
						break;
				}
			}
		}
		
		//Fill in any remaining positions that did not get a minimum requirement assigned
		//Get a random integer based on the length of the ruleNames array and then assign a char to the position
		for (int i = 0; i < passwordChars.length; i++)
		{
			if (passwordChars[i] == "" || passwordChars[i] == null)  //This space is still empty
			{
				// Each leftover slot picks one of the four rules with equal chance.
				int idx = RANDOM.nextInt(ruleNames.length);		//Find a random rule to use
				
				passwordChars[i] = getRandomChar(ruleNames[idx]);
			}
		}
		
		//Change this String[] object into a string
		StringBuilder strBuilder = new StringBuilder();
		
		for (int i = 0; i < passwordChars.length; i++)
		{
			strBuilder.append(passwordChars[i]);
		}
		
	
		return strBuilder.toString();
	}
	
	/*
	 * Generate a random integer based on the maximum and minimum values provided
	 */
	private static int getRandomInt(int minimum, int maximum)
	{
		// The maximum is exclusive, so (65, 91) gives 65 to 90, 'A' to 'Z'.
		return (int)Math.floor(RANDOM.nextDouble() * (maximum - minimum)) + minimum;
	}
	
	/*
	 * Picks a random undefined position from the provided character array
	 */
	private static int getRandomUndefinedPosition(String[] chars, int length)
	{
		// The loop leaves count as the number of free slots, with their indexes in the first count
		// entries of foundUndefined.
		int i = 0;
		int count = 0;
		int[] foundUndefined = new int[length];   //Store all undefined positions from the provided array

		//Find the undefined positions in the array
		for (i = 0; i < length; i++)
		{
			if (chars[i] == "" || chars[i] == null)		//Undefined position
			{
				foundUndefined[count++] = i;
			}
		}
		
		//Select a random position
		return foundUndefined[getRandomInt(0, count)];
	}
	
	/*
	 * Gets a random char based on the provided rule
	 */
	private static String getRandomChar(String ruleName)
	{
		// An unknown rule name returns this empty string.
		String randomChar = "";
		
		switch(ruleName)			//Switch case to get the correct char for that spot
		{
			case "UPPERCASE":
				randomChar = ("" + (char)getRandomInt(65, 91));
				break;
			case "LOWERCASE":
				randomChar = ("" + (char)getRandomInt(97, 123));
				break;
			case "INTEGERS":
				randomChar = ("" + getRandomInt(0, 10));
				break;
			case "SPECIAL":
				randomChar = ("" + (char)getRandomInt(58, 65));
				break;
		}
	
		return randomChar;
	}
	
}
