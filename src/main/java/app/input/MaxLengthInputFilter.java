/*
 * Caps a text field's content at maxLength chars by trimming or rejecting each edit, and shows a
 * toast when nothing more fits.
 */
package app.input;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.bridarex.baselib.R;
import com.bridarex.baselib.util.ToastUtil;

public class MaxLengthInputFilter implements InputFilter
{
    public final int maxLength;
    public Context context;

    public MaxLengthInputFilter(int maxLength, Context context) {
        this.maxLength = maxLength;
        this.context = context;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        // Room left once the replaced span dest[dstart, dend) is freed. With maxLength 10, 8 chars
        // present and a 5-char insert, remaining is 2, so only the first 2 chars are kept.
        int remaining = maxLength - (dest.length() - (dend-dstart));

        if (remaining <= 0) {
            // 当字符超过最大数量时，进行提示
            ToastUtil.showBottom2(context, context.getResources().getString(R.string.maximum_length_tips));
            return "";
        } else if (remaining < (end - start)) {
            int keep = remaining + start;
            CharSequence subSequence = source.subSequence(start, keep);
            // Drops a trailing high surrogate so that a surrogate pair is never split; the null
            // further down keeps the input unchanged.
            if (Character.isHighSurrogate(source.charAt(keep-1))) {
                keep--;
                if (keep == start) return "";
                subSequence = source.subSequence(start, keep);
            }
            return subSequence;
        } else {
            return null;
        }
    }
}
