/*
 * Forwards the field's current text to a Handler when an editor action finishes input, packing it
 * into message 3 under the "content" key so the handler's thread does the follow-up work.
 */
package proj.syjt.imf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public class MyEditorActionListener implements TextView.OnEditorActionListener {

	Handler handler;
	MyEditText editText;

	public MyEditorActionListener(MyEditText t, Handler h) {
		this.handler = h;
		this.editText = t;

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		String text;

		Log.i("EditText", "onEditorAction:" + actionId + "," + event);

		switch (actionId) {
		case EditorInfo.IME_ACTION_DONE:
		case EditorInfo.IME_ACTION_UNSPECIFIED:
		case EditorInfo.IME_ACTION_NEXT:
			// A null event comes from a soft-keyboard action; for a key event only ACTION_UP
			// passes, so one press and release sends the text once rather than twice.
			if (event == null
					|| (event != null && event.getAction() == KeyEvent.ACTION_UP)) {

				text = editText.getText().toString();

				// 3: hide the soft input view and pass the entered text
				Message msg = handler.obtainMessage(3);
				Bundle data = new Bundle();
				data.putString("content", text);
				msg.setData(data);

				handler.sendMessage(msg);
				
				Log.i("EditText", "MSG_HIDE");

			}

			break;

		}

		return false;
	}
}
