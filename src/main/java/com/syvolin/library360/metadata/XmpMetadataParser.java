/*
 * Pulls projection settings and timed segments out of an XMP string into a list of Hashtables.
 * parse walks the XML events and, at each li or Description start tag, hands the parser to
 * parseEntry, which consumes events up to the next Description end tag, collecting Projection
 * attributes, track name, frame rate and li start/duration pairs converted to seconds. The frame
 * rate and divisor live in fields, so a frameRate read from one Description applies to every li
 * read after it, including in later entries. Entries accumulate in the results field, which parse
 * returns only if a Projection element was seen, otherwise null; no field is reset between calls
 * on one instance.
 */
package com.syvolin.library360.metadata;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmpMetadataParser {

    /**
     * Set when any Projection start tag is met and never cleared; it decides whether parse returns
     * results or null.
     */
    private boolean hasProjection = false;
    private ArrayList<Hashtable<String, Object>> results;
    /**
     * Rate and divisor from the last frameRate attribute containing f; li times are multiplied by
     * timeDivisor and divided by frameRate. Both start at 1, so without such an attribute times
     * pass through unchanged.
     */
    private int frameRate = 1;
    private long timeDivisor = 1;

    public XmpMetadataParser(){
        results = new ArrayList<>();
    }
    public ArrayList<Hashtable<String, Object>> parse(String in) throws XmlPullParserException, IOException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Namespace awareness makes getName return local names, so prefixed tags such as rdf:li
        // and rdf:Description match "li" and "Description".
        factory.setNamespaceAware(true);

        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(in));
        int event = parser.getEventType();
        while(event != XmlPullParser.END_DOCUMENT) {
            // getName is null for text and other non-tag events, but it is only compared inside
            // the tag cases.
            String name = parser.getName();
            switch(event) {
                case XmlPullParser.START_TAG : {
                    // parseEntry starts at this start tag, so its own attributes are read; control
                    // returns here after the Description end tag, and the loop then moves past it.
                    if (name.equals("li")) {
                        parseEntry(parser);
                    } else if (name.equals("Description")) {
                        parseEntry(parser);
                    }
                    break;
                }
                case XmlPullParser.END_TAG : {
                    // Stops at the xmpmeta end tag, ignoring anything after it in the string.
                    if (name.equals("xmpmeta"))
                        return hasProjection ? results : null;
                    break;
                }
            }
            event = parser.next();
        }
        // Reached only when the input ends without an xmpmeta end tag.
        return hasProjection ? results : null;
    }

    /**
     * Fills one table from the parser's current event until a Description end tag or the end of
     * the document; since it stops at the first Description end, a nested Description ends the
     * entry early.
     */
    public void parseEntry(XmlPullParser parser) throws IOException, XmlPullParserException {
        Hashtable<String, Object> hashtable = new Hashtable<>();
        ArrayList<Hashtable<String, Object>> workingList = new ArrayList<>();
        // The list is put in the table before it is filled, so li ranges added later show up in
        // the stored table.
        hashtable.put("timeRanges", workingList);
        int event = parser.getEventType();
        String foundCreatorTool = null;
        parsing:
        while(event != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch(event) {
                case XmlPullParser.START_TAG : {
                    switch (name) {
                        case "Projection": {
                            hasProjection = true;
                            // Attribute names match without regard to case and are stored under
                            // fixed spellings. Numbers go through Double.parseDouble, or
                            // Integer.parseInt for mirrorCount, and a malformed number throws
                            // NumberFormatException out of parse. vfov values stay Double here,
                            // and orientationYPR shares the orientation key, so the later
                            // attribute wins.
                            for (int i = 0; parser.getAttributeCount() > i; i++) {
                                if (parser.getAttributeName(i).equalsIgnoreCase("type"))
                                    hashtable.put("type", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("panMin"))
                                    hashtable.put("panMin", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("panMax"))
                                    hashtable.put("panMax", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("tiltMin"))
                                    hashtable.put("tiltMin", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("tiltMax"))
                                    hashtable.put("tiltMax", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("panRange"))
                                    hashtable.put("panRange", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("tiltRange"))
                                    hashtable.put("tiltRange", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("FishEyeFov"))
                                    hashtable.put("FishEyeFov", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("fisheyeFocalLength"))
                                    hashtable.put("fisheyeFocalLength", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("radialMapping"))
                                    hashtable.put("radialMapping", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("centerRadius"))
                                    hashtable.put("centerRadius", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("orientation"))
                                    hashtable.put("orientation", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("orientationYPR"))
                                    hashtable.put("orientation", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("centerX"))
                                    hashtable.put("centerX", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("centerY"))
                                    hashtable.put("centerY", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("radiusX"))
                                    hashtable.put("radiusX", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("radiusY"))
                                    hashtable.put("radiusY", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("innerRadius"))
                                    hashtable.put("innerRadius", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("outerRadius"))
                                    hashtable.put("outerRadius", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("innerAngle"))
                                    hashtable.put("innerAngle", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("outerAngle"))
                                    hashtable.put("outerAngle", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("mirrorCount"))
                                    hashtable.put("mirrorCount", Integer.parseInt(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("isFlipped"))
                                    hashtable.put("isFlipped", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("vfovMin"))
                                    hashtable.put("vfovMin", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("vfovMax"))
                                    hashtable.put("vfovMax", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("roi"))
                                    hashtable.put("roi", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("vfov"))
                                    hashtable.put("vfov", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("hfovMin"))
                                    hashtable.put("hfovMin", Double.parseDouble(parser.getAttributeValue(i)));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("hfovMax"))
                                    hashtable.put("hfovMax", Double.parseDouble(parser.getAttributeValue(i)));

                            }
                            break;
                        }
                        case "Description": {
                            for (int i = 0; parser.getAttributeCount() > i; i++) {
                                // CreatorTool is tested apart from the trackName/frameRate chain
                                // and kept only in a local; it reaches the table only if the entry
                                // is stored at the end.
                                if(parser.getAttributeName(i).equalsIgnoreCase("CreatorTool"))
                                    foundCreatorTool = parser.getAttributeValue(i);
                                if (parser.getAttributeName(i).equalsIgnoreCase("trackName"))
                                    hashtable.put("trackName", parser.getAttributeValue(i));
                                else if (parser.getAttributeName(i).equalsIgnoreCase("frameRate")) {
                                    // The raw attribute text is stored whatever its form, even
                                    // when no rate can be taken from it.
                                    hashtable.put("frameRate", parser.getAttributeValue(i));
                                    if (parser.getAttributeValue(i).contains("f")) {
                                        // The form is f<rate> or f<rate>s<divisor>. For example,
                                        // "f30000s1001" gives rate 30000 and divisor 1001, while
                                        // "f25" gives rate 25 and divisor 1. A
                                        // value without "f" changes neither field.
                                        String frameRate = parser.getAttributeValue(i).substring(parser.getAttributeValue(i).indexOf("f") + 1);
                                        timeDivisor = 1;
                                        if (frameRate.contains("s")) {
                                            // Everything after the first s is the divisor, parsed
                                            // as a long.
                                            timeDivisor = Long.parseLong(frameRate.substring(frameRate.indexOf("s") + 1));
                                            // The rate text is cut again from the full attribute
                                            // value, taking the characters between the first f and
                                            // the first s.
                                            frameRate = parser.getAttributeValue(i).substring(parser.getAttributeValue(i).indexOf("f") + 1, parser.getAttributeValue(i).indexOf("s"));
                                        }
                                        // The rate must be a whole number; text such as "29.97"
                                        // throws NumberFormatException.
                                        this.frameRate = Integer.parseInt(frameRate);
                                    }
                                }
                            }
                            break;
                        }
                        case "li": {
                            // An li with no attributes, such as one that only wraps text, is
                            // skipped.
                            if (parser.getAttributeCount() != 0) {
                                Hashtable<String, Object> listHashtable = new Hashtable<>();
                                boolean hasStartTime = false;
                                boolean hasDuration = false;
                                for (int i = 0; parser.getAttributeCount() > i; i++) {
                                    if (parser.getAttributeName(i).equalsIgnoreCase("startTime")) {
                                        // Frame counts become seconds: with f30000s1001, startTime
                                        // 60 gives 60 * 1001 / 30000 = 2.002. The arithmetic is in
                                        // double, so a rate of 0 gives Infinity or NaN instead of
                                        // throwing.
                                        listHashtable.put("startTime", (((Double.parseDouble(parser.getAttributeValue(i)) * timeDivisor) / frameRate)));
                                        hasStartTime = true;
                                    } else if (parser.getAttributeName(i).equalsIgnoreCase("duration")) {
                                        listHashtable.put("duration", (((Double.parseDouble(parser.getAttributeValue(i)) * timeDivisor) / frameRate)));
                                        hasDuration = true;
                                    }
                                }
                                // A range missing either attribute is dropped instead of being
                                // stored half filled.
                                if (hasStartTime && hasDuration) {
                                    workingList.add(listHashtable);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case XmlPullParser.END_TAG : {
                    // Only a Description end tag ends the entry; li end tags do not, so all li
                    // items inside one Description share one timeRanges list.
                    if (name.equals("Description"))
                        break parsing;
                    break;
                }
            }
            // Retry advancing whenever the parser throws a runtime error, as long as it keeps moving forward
            int line = parser.getLineNumber();
            // If next throws without the recorded line and column changing, the error is rethrown
            // as XmlPullParserException so the loop cannot spin forever; after each move the new
            // position becomes the reference and next is tried again.
            int column = parser.getColumnNumber();
            while (true) {
                try {
                    event = parser.next();
                    break;
                }
                catch (RuntimeException e){
                    if (parser.getLineNumber() == line && parser.getColumnNumber() == column)
                        throw new XmlPullParserException(e.toString(), parser, e);
                    line = parser.getLineNumber();
                    column = parser.getColumnNumber();
                }
            }

        }
        // While results is empty the entry is always kept, even with no ranges or projection;
        // after that an entry is kept only if it gathered at least one complete time range. For
        // example, a second Description holding only a trackName is dropped.
        if(results.isEmpty() || !workingList.isEmpty()){
            if(foundCreatorTool!=null){
                hashtable.put("CreatorTool", foundCreatorTool);
            }
            results.add(hashtable);
        }
    }
}
