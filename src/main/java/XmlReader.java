import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/** The program's XML pull reader: kXML2's parser, its errors reported as ParseException. */
public final class XmlReader implements ParsePosition {

    private final KXmlParser parser = new KXmlParser();

    public final void setInput(InputStream in, String encoding) throws ParseException {
        try {
            parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage(), this, e);
        }
    }

    public final int getEventType() throws ParseException {
        try {
            return parser.getEventType();
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage(), this, e);
        }
    }

    public final int next() throws ParseException, IOException {
        try {
            return parser.next();
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage(), this, e);
        }
    }

    public final String getName() {
        return parser.getName();
    }

    public final String getText() {
        return parser.getText();
    }

    public final int getAttributeCount() {
        return parser.getAttributeCount();
    }

    public final String getAttributeName(int index) {
        return parser.getAttributeName(index);
    }

    public final String getAttributeValue(int index) {
        return parser.getAttributeValue(index);
    }

    public final String getPosition() {
        return parser.getPositionDescription();
    }
}
