package proj.xml;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the version-check answer:
 * <pre>
 * &lt;update need="true"&gt;
 *   &lt;library newest="3" client="1"/&gt;
 *   &lt;resource newest="5" client="2"/&gt;
 *   &lt;file version="5" type="3" url="http://.../a.zip"/&gt;
 * &lt;/update&gt;
 * </pre>
 */
public class PullUpdateService {

	/**
	 * @throws XmlPullParserException when the answer is not such a document
	 * @throws NumberFormatException when a number attribute is missing or not a number
	 */
	public static UpdateElement parse(InputStream input) throws XmlPullParserException,
			IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, null);
		UpdateElement update = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser
				.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if ("update".equals(name)) {
				update = new UpdateElement();
				update.setNeedUpdate(Boolean.parseBoolean(parser.getAttributeValue(null, "need")));
			} else if (update == null) {
				throw new XmlPullParserException("<" + name + "> outside <update>");
			} else if ("library".equals(name)) {
				update.setVersions(0, intOf(parser, "newest"), intOf(parser, "client"));
			} else if ("resource".equals(name)) {
				update.setVersions(1, intOf(parser, "newest"), intOf(parser, "client"));
			} else if ("file".equals(name)) {
				update.addFile(new FileElement(intOf(parser, "version"), intOf(parser, "type"),
						parser.getAttributeValue(null, "url")));
			}
		}
		if (update == null)
			throw new XmlPullParserException("no <update> element");
		return update;
	}

	private static int intOf(XmlPullParser parser, String attribute) {
		return Integer.parseInt(parser.getAttributeValue(null, attribute));
	}
}
