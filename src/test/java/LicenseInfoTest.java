/*
 * Builds licences from text with an empty product name, then checks host matching, the expiry day
 * and each way a licence is refused.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.time.LocalDate;

import org.junit.Test;

/** Licences for hosts under .invalid, which no page can have. */
public class LicenseInfoTest {

  static LicenseInfo licence(String text) throws IOException {
    // The product passed is empty, so only texts whose product entry is empty are accepted.
    return new LicenseInfo("", new DataInputStream(new ByteArrayInputStream(text.getBytes())), false);
  }

  static String text(String product, String expires, String timeLimit) {
    return "product=" + product + "\nhosts=Licensed.Invalid, other.invalid\nexpires=" + expires
        + "\ntimelimit=" + timeLimit + "\nbanner=1\n";
  }

  @Test
  public void matchesListedHostsIgnoringCase() throws IOException {
    LicenseInfo licence = licence(text("", "2000-01-01", "60"));
    assertTrue(licence.checkURL("licensed.invalid"));
    assertTrue(licence.checkURL("OTHER.invalid"));
    // Only whole listed names match, so the bare suffix is refused; the space after the comma in
    // the list is trimmed before comparing.
    assertFalse(licence.checkURL("invalid"));
  }

  @Test
  public void holdsUntilTheEndOfItsExpiryDay() throws IOException {
    // A licence expiring today still holds, because checkDate refuses only the days after its
    // date.
    assertTrue(licence(text("", LocalDate.now().toString(), "60")).checkDate());
    assertFalse(licence(text("", LocalDate.now().minusDays(1).toString(), "60")).checkDate());
  }

  @Test
  public void refusesMalformedOrForeignLicences() {
    // In order: another product, a date LocalDate cannot parse, a time limit that is not a number,
    // and a text with no expires entry.
    String[] texts = {text("other", "2000-01-01", "60"), text("", "01.01.2000", "60"),
        text("", "2000-01-01", "sixty"), "product=\nhosts=licensed.invalid\n"};
    for (String text : texts) {
      try {
        licence(text);
        // fail reports the text that was wrongly accepted.
        fail(text);
      } catch (IOException expected) {
      }
    }
  }
}
