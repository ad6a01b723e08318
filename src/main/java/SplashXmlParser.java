import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads errcode, ddnew and splash elements into one reused SplashInfo and ignores all others.
 * Element and attribute names match without regard to case.
 */
public final class SplashXmlParser {

    private KXmlParser parser = new KXmlParser();
    private SplashInfo splashInfo = new SplashInfo();

    /**
     * A null stream leaves the earlier result untouched. Otherwise the old values are cleared
     * first. On a parse or I/O error, the fields read before the error stay set.
     */
    public final void parse(InputStream inputstream) {
        if (parser == null || splashInfo == null || inputstream == null)
            return;
        splashInfo.clear();
        try {
            // A null encoding lets the parser take it from the XML declaration or byte order mark.
            parser.setInput(inputstream, null);
            for (;;) {
                // Checked before next(), because calling next() after END_DOCUMENT throws.
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                    return;
                }

                switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName().toLowerCase();
                    printLog(parser.getName());
                    if (elementName == null)
                        break;
                    if (elementName.equals("errcode")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("val")) {
                                    splashInfo.setCode(parser
                                            .getAttributeValue(idx));
                                } else if (attrName.equals("desc")) {
                                    splashInfo.setDesc(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                        continue;
                    }
                    if (elementName.equals("ddnew")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("val")) {
                                    splashInfo.setDdNew(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                        continue;
                    }
                    // If an attribute repeats, the last value wins.
                    if (elementName.equals("splash")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("id")) {
                                    splashInfo.setId(parser
                                            .getAttributeValue(idx));
                                } else if (attrName.equals("url")) {
                                    splashInfo.setUrl(parser
                                            .getAttributeValue(idx));
                                } else if (attrName.equals("daystart")) {
                                    splashInfo.setDayStart(parser
                                            .getAttributeValue(idx));
                                } else if (attrName.equals("dayend")) {
                                    splashInfo.setDayEnd(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                        continue;
                    }
                    break;
                }
            }
        } catch (XmlPullParserException parseException) {
            printLog(parseException.toString());
            return;
        } catch (IOException ioException) {
            printLog(ioException.toString());
            return;
        }
    }

    public final SplashInfo getSplashInfo() {
        return splashInfo;
    }

    /**
     * Prefixes console output so these lines can be told apart.
     */
    private static void printLog(String s) {
        System.out.println((new StringBuffer()).append("XmlParser@").append(s)
                .toString());
    }
}
