import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Puts the update reply into TagInfo fields as follows. errcode val goes to track and desc to
 * title. update url goes to artist and iduser val to album. kgp ipaddr goes to year and krc ipaddr
 * to comment. UpdateChecker reads them back under these names.
 */
public final class UpdateXmlParser {

    private KXmlParser parser = new KXmlParser();
    private TagInfo updateInfo = new TagInfo();

    /**
     * A null stream leaves the earlier result in place. Otherwise the old values are cleared
     * before parsing.
     */
    public final void parse(InputStream inputstream) {
        if (parser == null || updateInfo == null)
            return;
        if (inputstream == null)
            return;
        updateInfo.clear();
        try {
            parser.setInput(inputstream, null);
            do {
                // Checked before next(), so next() is never called past the end of the document.
                if (parser.getEventType() == XmlPullParser.END_DOCUMENT)
                    return;
                switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    String elementName = parser.getName().toLowerCase();
                    // Logs every start tag name.
                    printError(parser.getName());
                    if (elementName == null)
                        break;
                    if (elementName.equals("errcode")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("val")) {
                                    updateInfo.setTrack(parser
                                            .getAttributeValue(idx));
                                } else if (attrName.equals("desc")) {
                                    updateInfo.setTitle(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                        continue;
                    }
                    if (elementName.equals("update")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int i = 0; i < count; i++) {
                                String attr = parser.getAttributeName(i)
                                        .toLowerCase();
                                if (attr.equals("url")) {
                                    updateInfo.setArtist(parser
                                            .getAttributeValue(i));
                                }
                            }
                        }
                        continue;
                    }
                    if (elementName.equals("iduser")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("val")) {
                                    updateInfo.setAlbum(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                        continue;
                    }
                    // notify carries nothing read here and is skipped like an unknown element.
                    if (elementName.equals("notify"))
                        continue;
                    if (elementName.equals("kgp")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("ipaddr")) {
                                    updateInfo.setYear(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                        continue;
                    }
                    // A repeated ipaddr attribute overwrites the earlier value.
                    if (elementName.equals("krc")) {
                        int count;
                        if ((count = parser.getAttributeCount()) > 0) {
                            for (int idx = 0; idx < count; idx++) {
                                String attrName = parser
                                        .getAttributeName(idx).toLowerCase();
                                if (attrName.equals("ipaddr")) {
                                    updateInfo.setComment(parser
                                            .getAttributeValue(idx));
                                }
                            }
                        }
                    }
                    break;
                }
            } while (true);
        } catch (XmlPullParserException parseException) {
            printError(parseException.toString());
            return;
        } catch (IOException ioException) {
            printError(ioException.toString());
            return;
        }
    }

    public final TagInfo getUpdateInfo() {
        return updateInfo;
    }

    private static void printError(String errorMessage) {
        System.out.println((new StringBuffer()).append("UpdateXmlParser@")
                .append(errorMessage).toString());
    }
}
