/*
 * Turns property-list XML text into nested maps by walking pull-parser events. Open dict elements
 * sit on one stack and pending key texts on another. Each scalar value (string, integer, date,
 * true, false) pops the latest key and goes into the innermost dict, unless an array is open, in
 * which case it is appended to that array. Closing an array or a nested dict pops a key and stores
 * the finished value in the enclosing dict, or appends a dict to the array it was opened in.
 * Closing the outermost dict returns it as the result.
 */
package com.telbetix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PListParser {
	/**
	 * Matches year-month-day, a literal T, hours:minutes:seconds and a literal Z; the Z marks UTC,
	 * the zone the time is taken in.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public Map<String, Object> parse(String xml) throws XmlPullParserException, IOException {
		XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
		XmlPullParser parser = xppf.newPullParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes()), "utf-8");
		
		Stack<Map<String, Object>> dictStack = new Stack<Map<String, Object>>();
		Stack<String> keyStack = new Stack<String>();
		// Non-null while an array element is open; it decides whether a value goes into the array
		// or under a key.
		ArrayList<Object> currentArray = null;
		// The arrays that open dicts were opened in, taken up again when each dict closes.
		Stack<ArrayList<Object>> arrayStack = new Stack<ArrayList<Object>>();
		
		//parse the document
		int eventType =  parser.getEventType();
		boolean done = false;
		while (!done) {
			// The name belongs to the current event; the literal is the receiver in each
			// equalsIgnoreCase call, so a null name simply matches nothing.
			String name = parser.getName();
			switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					done = true;
					break;
				case XmlPullParser.START_TAG:
					// create a new array
					if ("array".equalsIgnoreCase(name)) {
						currentArray = new ArrayList<Object>();
					}
					// create a new dictionary and push it onto the stack
					else if ("dict".equalsIgnoreCase(name)) {
						Map<String, Object> dict = new HashMap<String, Object>();
						dictStack.push(dict);	
						arrayStack.push(currentArray);
						currentArray = null;
					} 
					// adds a key to the stack
					else if ("key".equalsIgnoreCase(name)) {
						// nextText consumes the text and its end tag, so no END_TAG event for key,
						// string, integer or date reaches the switch.
						keyStack.push(parser.nextText());
					} 
					// adds a string element
					else if ("string".equalsIgnoreCase(name)) { 
						Map<String, Object> current = dictStack.peek();
						String value = parser.nextText();
						if (currentArray != null) {
							// the value belongs to the current array
							currentArray.add(value);
						} else {
							// Outside an array, each scalar uses exactly one pending key; for
							// example, <key>n</key><integer>3</integer> stores n → 3.
							String key = keyStack.pop();
							current.put(key, value);
						}
					}
					// adds an integer element
					else if ("integer".equalsIgnoreCase(name)) { 
						Map<String, Object> current = dictStack.peek();
						String intValue = parser.nextText();
						// Non-numeric text throws NumberFormatException, which is not caught here.
						Integer value = new Integer(intValue);
						if (currentArray != null) {
							// the value belongs to the current array
							currentArray.add(value);
						} else {
							String key = keyStack.pop();
							current.put(key, value);
						}
					}
					// adds a date element
					else if ("date".equalsIgnoreCase(name)) { 
						Map<String, Object> current = dictStack.peek();
						String dateStr = parser.nextText();
						// An unparsable date is printed as a stack trace and stored as null.
						Date value = null;
						try {
							value = dateFormat.parse(dateStr);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						if (currentArray != null) {
							// the value belongs to the current array
							currentArray.add(value);
						} else {
							String key = keyStack.pop();
							current.put(key, value);
						}
					}
					// adds a false element
					else if ("false".equalsIgnoreCase(name)) { 
						Map<String, Object> current = dictStack.peek();
						Boolean value = new Boolean(false);
						if (currentArray != null) {
							// the value belongs to the current array
							currentArray.add(value);
						} else {
							String key = keyStack.pop();
							current.put(key, value);
						}
					}
					// adds a true element
					else if ("true".equalsIgnoreCase(name)) { 
						Map<String, Object> current = dictStack.peek();
						Boolean value = new Boolean(true);
						if (currentArray != null) {
							// the value belongs to the current array
							currentArray.add(value);
						} else {
							String key = keyStack.pop();
							current.put(key, value);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// finish an array
					if ("array".equalsIgnoreCase(name)) { 
						// The array's key was pushed before <array> and is popped only when the
						// array closes, after any keys used inside it.
						String key = keyStack.pop();
						dictStack.peek().put(key, currentArray);
						currentArray = null;
					}
					// finish a dictionary
					else if ("dict".equalsIgnoreCase(name)) { 
						Map<String, Object> value = dictStack.pop();
						currentArray = arrayStack.pop();
						// The outermost dict has no key; returning here ends parsing without
						// reading the rest of the input.
						if (dictStack.isEmpty()) {
							// this is the root dictionary
							return value;
						}
						if (currentArray != null) {
							currentArray.add(value);
						} else {
							String key = keyStack.pop();
							dictStack.peek().put(key, value);
						}
					}
					break;
			}
			eventType = parser.next();
		}
		
		// Reached only if the document ends without closing an outermost dict.
		return null;
	}

}
