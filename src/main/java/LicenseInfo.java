import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.LocalDate;
import java.util.Properties;

/**
 * This class holds the entries of a licence file: one name=value a line,
 * product, hosts (a comma list), expires (yyyy-mm-dd), timelimit (seconds)
 * and banner.
 */

class LicenseInfo {
    private String[] hosts;
    private LocalDate expires;
    private int timeLimit;
    private int bannerAllow;

    /**
     * @param product the product the licence must be for
     * @param in the licence file
     * @param debug print the entries read
     * @throws IOException when an entry is missing or malformed, or the
     *         licence is for another product
     */
    LicenseInfo(String product, DataInputStream in, boolean debug) throws IOException {
        Properties entries = new Properties();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            entries.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        if (debug) {
            System.out.println(entries);
        }
        if (!product.equals(entry(entries, "product"))) {
            throw new IOException("licence for another product");
        }
        hosts = entry(entries, "hosts").split(",");
        try {
            expires = LocalDate.parse(entry(entries, "expires"));
            timeLimit = Integer.parseInt(entry(entries, "timelimit"));
            bannerAllow = Integer.parseInt(entry(entries, "banner"));
        } catch (RuntimeException e) {
            throw new IOException("malformed licence: " + e.getMessage());
        }
    }

    private static String entry(Properties entries, String name) throws IOException {
        String value = entries.getProperty(name);
        if (value == null) {
            throw new IOException("licence has no " + name);
        }
        return value;
    }

    /**
     * Whether the host is one the licence lists.
     */
    boolean checkURL(String host) {
        for (int i = 0; i < hosts.length; i++) {
            if (hosts[i].trim().equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether today is not past the expiry date.
     */
    boolean checkDate() {
        return !LocalDate.now().isAfter(expires);
    }

    int getTimeLimit() {
        return timeLimit;
    }

    int checkBannerAllow() {
        return bannerAllow;
    }
}
