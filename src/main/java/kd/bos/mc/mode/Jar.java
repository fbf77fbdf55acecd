/*
 * Holds eight string settings for one jar, filled through the nested JarBuilder. A caller gets a
 * builder from create(), chains setter calls that each return the same builder, then calls
 * build(), which copies every builder field into a new Jar. Jar itself has no setters, so the
 * builder is the only way to give an instance values.
 */
package kd.bos.mc.mode;

public class Jar {
    private String prodNum;
    private String app;
    private String srcPath;
    private String outPath;
    private String downUrlPath;
    private String secret;
    private String name;
    private String wholeFilePath;

    /**
     * Leaves every field null, and with no setters such an instance keeps returning null from all
     * getters.
     */
    public Jar() {
    }

    /**
     * Private, so only JarBuilder.build reaches it; the values are copied, so later builder calls
     * do not change an already built Jar.
     */
    private Jar(JarBuilder builder) {
        prodNum = builder.prodNum;
        app = builder.app;
        srcPath = builder.srcPath;
        outPath = builder.outPath;
        downUrlPath = builder.downUrlPath;
        secret = builder.secret;
        name = builder.name;
        wholeFilePath = builder.wholeFilePath;
    }

    public static JarBuilder create() {
        return new JarBuilder();
    }

    public String getProdNum() {
        return prodNum;
    }


    public String getApp() {
        return app;
    }


    public String getSrcPath() {
        return srcPath;
    }


    public String getOutPath() {
        return outPath;
    }


    public String getDownUrlPath() {
        return downUrlPath;
    }


    public String getSecret() {
        return secret;
    }


    public String getName() {
        return name;
    }


    public String getWholeFilePath() {
        return wholeFilePath;
    }

    /**
     * Builder fields start null and stay null unless their setter is called; calling a setter
     * twice keeps the last value.
     */
    public static final class JarBuilder {
        private String prodNum;
        private String app;
        private String srcPath;
        private String outPath;
        private String downUrlPath;
        private String secret;
        private String name;
        private String wholeFilePath;

        /**
         * Private, so create() is the only way outside this class to get a builder.
         */
        private JarBuilder() {
        }


        /**
         * Can be called repeatedly; each call yields a separate Jar holding the builder's current
         * values.
         */
        public Jar build() {
            return new Jar(this);
        }

        public JarBuilder prodNum(String prodNum) {
            this.prodNum = prodNum;
            return this;
        }

        public JarBuilder app(String app) {
            this.app = app;
            return this;
        }

        public JarBuilder srcPath(String srcPath) {
            this.srcPath = srcPath;
            return this;
        }

        public JarBuilder outPath(String outPath) {
            this.outPath = outPath;
            return this;
        }

        public JarBuilder downUrlPath(String downUrlPath) {
            this.downUrlPath = downUrlPath;
            return this;
        }

        public JarBuilder secret(String secret) {
            this.secret = secret;
            return this;
        }

        public JarBuilder name(String name) {
            this.name = name;
            return this;
        }


        public JarBuilder wholeFilePath(String wholeFilePath) {
            this.wholeFilePath = wholeFilePath;
            return this;
        }
    }
}
