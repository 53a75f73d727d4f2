package bririvio.search;

/** Knuth-Morris-Pratt search of byte patterns in one text. */
public class KPM {

	byte[] mText;

	public KPM(byte[] text) {
		mText = text;
	}

	/** First index at or after from where the pattern's bytes occur in the text, or -1. */
	public int indexOf(String pattern, int from) {
		// The pattern bytes use the platform charset, so they match text in that charset.
		byte[] p = pattern.getBytes();
		// An empty pattern matches at from as given, even past the end or below 0.
		if (p.length == 0) return from;
		// fail[i]: length of the longest proper border of p[0..i]
		int[] fail = new int[p.length];
		for (int i = 1, k = 0; i < p.length; i++) {
			while (k > 0 && p[i] != p[k]) k = fail[k - 1];
			if (p[i] == p[k]) k++;
			fail[i] = k;
		}
		// A negative from starts at 0.
		for (int i = Math.max(from, 0), k = 0; i < mText.length; i++) {
			while (k > 0 && mText[i] != p[k]) k = fail[k - 1];
			if (mText[i] == p[k]) k++;
			// For "aab" in "aaab", k falls back through fail and the match is found at 1.
			if (k == p.length) return i - p.length + 1;
		}
		return -1;
	}
}
