import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlEncoderTest {

    @Test
    public void encodesUtf8AndSpacesAndKeepsSafeCharacters() {
        // A space becomes + and - _ . stay; П is the two UTF-8 bytes D0 9F.
        assertEquals("%D0%9F%D0%B5%D1%81%D0%BD%D1%8F+a-b_c.d", UrlEncoder.encode("Песня a-b_c.d", "UTF-8"));
    }
}
