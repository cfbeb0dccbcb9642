/*
 * Command-line demonstration that fingerprints one request and prints the results. It builds a
 * Configuration with two versions, a salt and quality-grade data read from
 * example/quality-score.di. The request's collector payload is args[0] and its User-Agent is
 * args[1]. It then prints the per-version IDs, device flags, TDL, quality grade and RTB JSON. The
 * Configuration has to exist first because the TelraNix constructor takes it, and every later call
 * reads from that one TelraNix object.
 */
import com.telranix.api.AdTruthTelraNixUtils;
import com.telranix.api.DeviceInfo;
import com.telranix.api.LocalTime;
import com.telranix.api.TelraNix;
import com.telranix.api.TelraNixException;
import com.telranix.api.TdlResolution;
import com.telranix.config.Configuration;
import com.telranix.config.ConfigurationBuilder;
import com.telranix.config.Version;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Fingerprints one request: java ... example/Example.java <collector payload> <User-Agent>
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Configuration configuration;
        // build() runs inside the try, so the stream is still open whichever builder call reads
        // it; it is closed once the configuration exists.
        try (InputStream qualityScore = new FileInputStream("example/quality-score.di")) {
            configuration = new ConfigurationBuilder(Version.WEB_4_0, Version.WEB_2_1_5)
                .withSalt("example-salt")
                .withQualityGradeConfiguration(qualityScore)
                .build();
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", args[1]);
        TelraNix telraNix = new TelraNix(headers, args[0], LocalTime.utcNow(), "203.0.113.7", configuration);

        for (Map.Entry<Version, String> id : telraNix.getTelraNixIds().entrySet()) {
            System.out.println("id " + id.getKey() + ": " + id.getValue());
        }
        DeviceInfo deviceInfo = telraNix.getDeviceInfo();
        System.out.println("mobile: " + deviceInfo.isMobile() + ", tablet: " + deviceInfo.isTablet()
            + ", game console: " + deviceInfo.isGameConsole());
        // getTdl throws TelraNixException when the TDL cannot be measured, for example for a
        // payload without a client time, so the message is printed and the remaining lines still
        // run.
        try {
            System.out.println("TDL: " + telraNix.getTdl(TdlResolution.MILLISECONDS) + " ms");
        } catch (TelraNixException ex) {
            System.out.println("TDL: " + ex.getMessage());
        }
        System.out.println("quality grade: " + telraNix.getQualityGrade());
        System.out.println("RTB JSON: " + AdTruthTelraNixUtils.getRtbJson(telraNix));
    }
}
