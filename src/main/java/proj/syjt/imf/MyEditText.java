package proj.syjt.imf;

import android.content.Context;
import android.widget.EditText;

/**
 * The edit box the game opens for text input.
 */
public class MyEditText extends EditText {
	public MyEditText(Context context) {
		super(context);
	}
}
