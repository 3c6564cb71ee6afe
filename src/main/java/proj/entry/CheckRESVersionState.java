/*
 * Asks the server whether the library and resources need updating and turns the answer into
 * handler messages. onEntry reads both version numbers, stores the resource version in
 * CheckFilesState.resVersion for the next step, packs the versions with device details and the
 * texture mask into CHECK_RES_URL, and starts HttpConnector with a processor and a callback. The
 * processor parses the reply into the update and needUpdate fields, and the callback reads them to
 * post either 8 with the parsed element or 101. Setup posts 71, which showDialog answers with the
 * waiting dialog; failures, timeouts and parse errors post 72 or 73, which showDialog answers with
 * a failure dialog.
 */
package proj.entry;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import proj.core.GameApplication;
import proj.core.State;
import proj.debug.Logger;
import proj.net.BaseStreamProcessor;
import proj.net.Callback;
import proj.net.HttpConnector;
import proj.syjt.VerifyActivity;
import proj.ui.ConfirmDialog;
import proj.util.I18n;
import proj.util.Util;
import proj.xml.PullUpdateService;
import proj.xml.UpdateElement;

/**
 * 检查各资源库的版本号,是否需要更新
 */
public class CheckRESVersionState implements Constant, State {

	private VerifyActivity context;
	private Handler handler;
	private Logger logger;
	private GameApplication application;
	private UpdateElement update;
	private boolean needUpdate;

	public CheckRESVersionState(VerifyActivity context, Handler handler, Logger logger) {
		this.context = context;
		this.handler = handler;
		this.logger = logger;
		this.application = (GameApplication) context.getApplication();
		update = null;
		needUpdate = false;
	}

	public boolean handle(Message message) {
		return false;
	}

	public void onEntry() {
		// 获取Library的版本号
		String libVersion = String.valueOf(LibraryHelper.getInstance().getVersion());
		// 获取资源的版本号
		String resVersion = CheckFilesState.resVersion = String.valueOf(ResourceVersionHelper.getInstance().getResourceVersion());

		ConnectStreamProcessor processor = new ConnectStreamProcessor();
		processor.setLogger(logger);
		ConnectCallback callback = new ConnectCallback();
		String hostUrl = application.getString("HOST_URL");
		String deviceCode = Util.getIMEI(context);
		// The model name is URL-encoded so characters such as spaces are escaped; the other values
		// are passed as they are.
		String deviceType = URLEncoder.encode(Build.MODEL);
		String deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
		String platform = "android";
		String unionId = application.getString("UNION_ID");
		// The same mask is sent twice: raw as img_mask, and mapped to a compression name by
		// Util.getCompress.
		long bit = context.getBundle().getLong("texture_compress_mask");
		String img_mask = String.valueOf(bit);
		String compress = Util.getCompress(bit);
		String url = application.getString("CHECK_RES_URL", new Object[] { hostUrl, libVersion, resVersion, deviceCode,
				deviceType, deviceVersion, platform, img_mask, unionId, compress });

		HttpConnector.connect(url, processor, callback);
	}

	public void onExit() {
		logger.debug("CheckRESVersionState.onExit");
		WaitingHelper.getInstance().dimiss();
	}

	public void onPause() {

	}

	public void onResume() {

	}

	public Dialog showDialog(int id) {
		Dialog dialog;
		ConfirmDialog confirmDialog;
		switch (id) {
			case 71:
				dialog = WaitingHelper.getInstance().show();
				break;
			case -2:
			case 72:
			case 73:
				// onExit dismisses the waiting dialog before the failure dialog replaces it. 73
				// picks the parse message, while -2 and 72 pick the network one.
				onExit();
				confirmDialog = new ConfirmDialog(context) {
					public boolean onClickPositive() {
						// Only the positive button posts 0; the negative one closes the dialog
						// without posting anything.
						handler.sendEmptyMessage(0);
						return true;
					}

					public boolean onClickNegative() {
						return true;
					}
				};
				confirmDialog.setPositiveString(I18n.getLocalizedString("confirm_dialog_positive"));
				confirmDialog.setTitle(I18n.getLocalizedString("confirm_dialog_title_failed"));
				confirmDialog.setMessage(I18n.getLocalizedString(id == 73 ? "confirm_dialog_content_failed_parse"
						: "confirm_dialog_content_failed_network"));
				confirmDialog.setCancelable(false);
				dialog = confirmDialog.create();

				return dialog;
			default:
				logger.warn("Unknown show dialog(" + id + ")");
				dialog = null;
				break;
		}

		return dialog;
	}

	class ConnectStreamProcessor extends BaseStreamProcessor {
		private void check(UpdateElement update) throws Exception {
			// A reply that asks for an update but lists no file is rejected, and the catch in
			// process turns this into a 73.
			if (needUpdate && update.getFileSize() == 0) {
				throw new Exception("answer need update,but no file element");
			}
		}

		public boolean process(InputStream dataStream, OutputStream os, long offset, long length, Callback callback) {
			boolean result = true;
			try {
				// update and needUpdate are set here for ConnectCallback.doCompleted to read; the
				// four version numbers are only logged.
				update = PullUpdateService.parse(dataStream);
				needUpdate = update.isNeedUpdate();
				check(update);
				int newestVersion1 = update.getNewestVersion(0);
				int newestVersion2 = update.getNewestVersion(1);
				int clientVersion1 = update.getClientVersion(0);
				int clientVersion2 = update.getClientVersion(1);
				logger.debug("res needUpdate:" + needUpdate + ",newest:" + newestVersion1 + "," + newestVersion2 + ",client:" + clientVersion1
						+ "," + clientVersion2);
			} catch (Exception e) {
				// Any parse or check failure posts 73 and makes process return false.
				logger.error("exception" + e.toString());
				handler.sendEmptyMessage(73);
				result = false;
			}

			return result;
		}
	}

	class ConnectCallback implements Callback {
		public void doCompleted() {
			if (needUpdate) {
				// The parsed element travels in the Bundle as a Serializable under the key
				// update_element.
				Message m = handler.obtainMessage(8);
				Bundle b = new Bundle();
				b.putSerializable("update_element", update);
				m.setData(b);
				handler.sendMessage(m);
			} else {
				handler.sendEmptyMessage(101);
			}
		}

		public void doFailed() {
			logger.debug("failed");
			handler.sendEmptyMessage(72);
		}

		public void doTimeout() {
			logger.debug("timeout");
			handler.sendEmptyMessage(72);
		}

		public void doSetup() {
			handler.sendEmptyMessage(71);
		}

		public void doRunning(int process) {

		}

		public void doInsufficient() {

		}
	}
}
