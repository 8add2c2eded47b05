/*
 * Reads a flat XML document whose root holds only simple child elements and turns each child into
 * an immutable Option of tag name and text, in document order; Options are built only by this
 * parser.
 */
package com.cylelia.cisignature.android;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** Parses the sync server's option list into keys and values. */
public class OptionsXmlParser {

	public static class Option {
		private final String key;
		private final String value;

		Option(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	public List<Option> parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(in, null);
		// This first nextTag lands on the root element, whose name is not checked, so the loop
		// starts at its children.
		parser.nextTag();
		List<Option> options = new ArrayList<Option>();
		// The loop ends at the root's end tag; nextText leaves the parser on the child's end tag,
		// so the next nextTag reaches the sibling, and a child containing elements makes nextText
		// throw. Repeated names stay separate, so two FileList children give two Options.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			options.add(new Option(parser.getName(), parser.nextText()));
		}
		return options;
	}

}
