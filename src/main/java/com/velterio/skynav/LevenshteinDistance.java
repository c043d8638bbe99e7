/*
 * Computes the edit distance between two character sequences by filling a full dynamic-programming
 * table of prefix distances.
 */
package com.velterio.skynav;

public class LevenshteinDistance {
	private static int minOfThree(int a, int b, int c)
	{
		return Math.min(Math.min(a, b), c);
	}

	public static int computeLevenshteinDistance(CharSequence seq0, CharSequence seq1)
	{
		int[][] distance = new int[seq0.length() + 1][seq1.length() + 1];
		for (int i = 0; i <= seq0.length(); i++) {
			distance[i][0] = i;
		}

		for (int j = 1; j <= seq1.length(); j++) {
			distance[0][j] = j;
		}

		for (int i = 1; i <= seq0.length(); i++) {
			for (int j = 1; j <= seq1.length(); j++) {
				// Each cell takes the cheapest of deletion, insertion or substitution, where
				// substitution is free when the characters match; for example, "cat" to "cut"
				// gives 1.
				distance[i][j] = minOfThree(
						distance[i-1][j] + 1,
						distance[i][j-1] + 1,
						distance[i-1][j-1] + ((seq0.charAt(i - 1) == seq1.charAt(j - 1)) ? 0 : 1));
			}
		}

		return distance[seq0.length()][seq1.length()];
	}
}
