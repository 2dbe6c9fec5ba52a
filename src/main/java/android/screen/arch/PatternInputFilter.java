package android.screen.arch;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.clinical.StringBuilders;
import app.clinical.StringUtils;

/** A reg_expr based InputFilter routine. Just init with the regexp pattern, then use as any InputFilter */
public class PatternInputFilter implements InputFilter
{
	private Pattern pattern = null;

	public PatternInputFilter(final String regex)
	{
		pattern = Pattern.compile(regex);
	}

	@Override
	public CharSequence filter(final CharSequence ips,final int start,final int end,final Spanned dest,final int dstart,final int dend)
	{
		CharSequence s;
		final String orig_str = dest.toString();
		final String pre_str = StringUtils.substring(orig_str,0,dstart);
		final String post_str = StringUtils.substringFrom(orig_str,dend);
		// Builds the full text as it would look after the edit, so the pattern is matched against
		// the whole result. For example, typing "a" at the end of "12" tests "12a".
		final String mod_str = StringBuilders.concatAll(pre_str,StringUtils.substring(ips.toString(),start,end), post_str);
		final Matcher matcher = pattern.matcher(mod_str);

		// Returning the replaced slice of dest keeps the old text. Returning null accepts the edit
		// unchanged.
		if (!matcher.matches()) // If no match
			s = StringUtils.substring(orig_str, dstart, dend); // Remove any input
		else
			s = null; // Accept input

		return s;
	}

}
