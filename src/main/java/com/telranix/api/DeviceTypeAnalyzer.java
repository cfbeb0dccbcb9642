package com.telranix.api;

/**
 A package visible class to provide re-usable methods to detect mobile/tablet devices for various libraries and classes.
 */
class DeviceTypeAnalyzer {

    /**
     * The constructor is protected because all helpers are static; it exists only for subclassing
     * within the package.
     */
    protected DeviceTypeAnalyzer() {
    }

    /**
     * Returns the first matching mobile keyword, or null if none matches or a tablet-style
     * exception is present.
     */
    static String checkForMobile(String userAgent) {
        return checkForMatch(userAgent, IS_MOBILE_KEYWORDS, IS_MOBILE_EXCEPTION_KEYWORDS);
    }


    static String checkForTablet(String userAgent) {
       return checkForMatch(userAgent, IS_TABLET_KEYWORDS, IS_TABLET_EXCEPTION_KEYWORDS);
    }


    static String checkForGameConsole(String userAgent) {
        return checkForMatch(userAgent, IS_GAME_CONSOLE_KEYWORDS, null);
    }


    static String checkForRisk(String userAgent) {
        return checkForMatch(userAgent, IS_RISKY_KEYWORDS, null);
    }

    /**
     Find the first keyword that matches (case-insensitive) in the user-agent or null if there are no matches.
     <p>
     If there is an exception keyword in the user-agent, the return value would be null for all cases.
     @param userAgent User-agent string which may be null
     @param keywords Containing keywords to check
     @param exceptionKeywords Keywords that may be present in a user-agent but for which the desired keyword should be ignored
     @return returns the keyword present in the user-agent (uncased) that was matched or null
     */
    protected static String checkForMatch(String userAgent, String[] keywords, String[] exceptionKeywords) {

        String returnVal = null;
        if (userAgent == null)
            return null;

        String lowerCaseUserAgent = userAgent.toLowerCase();

        // first check if the normal keywords are fine
        for (int i = 0; i < keywords.length; i++) {
            // Substring matching means short keywords such as "droid" also match longer tokens
            // like "android".
            if (lowerCaseUserAgent.indexOf(keywords[i]) >= 0) {
                returnVal = keywords[i];
                break;
            }
        } // for

        // do not bother checking exceptions
        if (returnVal == null)
            return null;

        // A null exception list means every keyword match is returned as is.
        if ( null != exceptionKeywords) {
            // now check the exceptions list
            for (int i = 0; i < exceptionKeywords.length; i++) {
                if (lowerCaseUserAgent.indexOf(exceptionKeywords[i]) >= 0) {
                    returnVal = null;
                    break;
                }
            }
        }

        return returnVal;
    } // checkForMatch


    /* IS_MOBILE */
    private static final String[] IS_MOBILE_KEYWORDS = {
        "windows ce",
        "symbian",
        "minimo",
        "netfront",
        "nokia",
        "motorola",
        "iphone",
        "vodafone",
        "ericsson",
        "sonyericsson",
        "blackberry",
        "ipod",
        "docomo",
        "iemobile",
        "windows ce",
        "mot-",
        "smartphone",
        "palm",
        "samsung",
        "sie-",
        "android",
        "windows phone os 7",
        "droid",
        "opera mini",
        "series60",
        "windows ce",
        "build/froyo",
        " arm",
        "armv",
        "up.browser",
        "opera mobi",
        "lgtelecom",
        "adr-"
    };


    /* IS_TABLET */
    private static final String[] IS_TABLET_KEYWORDS = {
        "tablet",
        "ipad",
        "archos",
        "ipaq",
        "kindle",
        "playbook",
        "rim tablet os",
        "gt-p1000",
        "gt-p1010",
        "gt-p7100",
        "gt-p7500",
        "gt-p7510",
        "galaxy_tab",
        "logicpd zoom2",
        "viewpad7",
        "gtablet",
        "a70hb",
        "dell streak",
        "pg41200",
        "htc_flyer_p512",
        "htc flyer p512",
        "vtab1008",
        "android 3",
        "a100 ",
        "a500 ",
        "a501 ",
        "silk",
        "xoom",
        "transformer"
    };


    /* IS_GAME_CONSOLE */
    private static final String[] IS_GAME_CONSOLE_KEYWORDS = {
        "playstation",
        "nintendo",
        "xbox"
    };


    /* IS_MOBILE Exceptions */
    private static final String[] IS_MOBILE_EXCEPTION_KEYWORDS = {
        "googletv",
        "xoom",
        "playbook",
        "a100 ",
        "a500 ",
        "a501 ",
        "rim tablet os",
        "gt-p1000",
        "gt-p1010",
        "gt-p7100",
        "gt-p7500",
        "gt-p7510",
        "galaxy_tab",
        "logicpd zoom2",
        "viewpad7",
        "gtablet",
        "a70hb",
        "a70s",
        "dell streak",
        "pg41200",
        "htc_flyer_p512",
        "htc flyer p512",
        "vtab1008",
        "android 3"
    };


    /* IS_TABLET Exceptions */
    private static final String[] IS_TABLET_EXCEPTION_KEYWORDS = {
        "tablet pc",
        "googletv"
    };

    /* IS_RISK keywords */
    protected static final String[] IS_RISKY_KEYWORDS = {
        "funwebproducts",
        "webmoney advisor",
        "mrsputnik",
        "myway",
        "hotbar",
        "snprtz",
        "sgrunt",
        "simbar",
        "maxthon",
        "energyplugin",
        "e-nrgyplus",
        "peoplepal",
        "peoplepc",
        "hbtools",
        "hotbar",
        "infoave5",
        "bsalsa.com",
        "rabio",
        "seekmo",
        "zango",
        "frankenshtein"
    };
}
