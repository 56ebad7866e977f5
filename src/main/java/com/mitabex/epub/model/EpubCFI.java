/*
 * Parses an EPUB Canonical Fragment Identifier into a Path of Steps, plus optional start and end
 * sub-paths for a range. It also keeps string forms with and without bracketed assertions. The
 * constructor normalises three input shapes and splits a range on commas that lie outside
 * assertions. When the main path does not end in an indirection, it moves the steps after the
 * indirection onto the start and end sub-paths. Path splits on '/' and records what follows its
 * first indirection, and Step decodes one step's index, offsets and assertion. Any parse failure
 * surfaces as EpubCFIException.
 */
package com.mitabex.epub.model;

import com.mitabex.util.NamoUtil;

import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpubCFI implements Comparable<EpubCFI> {

    private String cfiString;
    private String cfiStringNoAssertion;
    private Path path;
    private Path startSubPath;
    private Path endSubPath;

    /**
     * Input that NamoUtil.isEmpty rejects is reported as an EpubCFIException wrapping a
     * NullPointerException. Every other failure below is wrapped the same way by the outer catch.
     */
    public EpubCFI(String cfiString) throws EpubCFIException {
        try {
            if (NamoUtil.isEmpty(cfiString))
                throw new EpubCFIException (new NullPointerException());

            String cfiPathString;
            String cfiStartSubString = null;
            String cfiEndSubString = null;

            // Type 1: epubcfi(/6/14[xchap01]!/4[body01]/10[para05]/2/1:3)
            // Type 2: /6/14[xchap01]!/4[body01]/10[para05]/2/1:3
            if (cfiString.startsWith("epubcfi")) {
                // Type 3: epubcfi('/6/46[body1]!/4[titlepage]/2[p00]/2[t-8vpt7]/1:0')
                if (cfiString.startsWith("epubcfi('") && cfiString.endsWith("')"))
                    cfiString = "epubcfi(" + cfiString.substring(9, cfiString.length()-2) + ")";

                // Stored after any quotes are stripped, so toString always returns the unquoted
                // epubcfi(...) form.
                this.cfiString = cfiString;
                // Drops the 8-character "epubcfi(" prefix and the final character, assumed to be
                // ")".
                String cfi = cfiString.substring(8, cfiString.length() - 1);
                // Escaped brackets "^[" and "^]" become "xx", two characters for two. Keeping the
                // length the same keeps every index in the masked copy aligned with cfi.
                String replacedText = cfi.replaceAll("\\^(\\[|\\])", "xx");
                // Each bracketed assertion is overwritten with the same number of x's. A comma
                // inside an assertion then cannot split the range, and token lengths still map
                // onto cfi.
                Pattern pattern = Pattern.compile("\\[[^\\]]*\\]");
                Matcher matcher = pattern.matcher(replacedText);
                StringBuffer stringBuffer = new StringBuffer();
                while (matcher.find()) {
                    matcher.appendReplacement(stringBuffer, Matcher.quoteReplacement(matcher.group().replaceAll(".", "x")));
                }
                matcher.appendTail(stringBuffer);
                // The masked text is only used for lengths; the substrings below are cut from the
                // unmasked cfi, so assertions survive intact.
                String[] cfiTokens = stringBuffer.toString().split(",");
                // Worked example: for "/6/4!/2,/1:3,/1:8" token 0 is "/6/4!/2" (length 7). The
                // start is cfi.substring(8, 12) = "/1:3" and the end is cfi.substring(13, 17) =
                // "/1:8". Each +1 or +2 skips the commas. Only the main path is trimmed.
                cfiPathString = cfi.substring(0, cfiTokens[0].length()).trim();
                cfiStartSubString = cfiTokens.length > 1 ? cfi.substring(cfiTokens[0].length() + 1, cfiTokens[0].length() + cfiTokens[1].length() + 1) : null;
                cfiEndSubString = cfiTokens.length > 2 ? cfi.substring(cfiTokens[0].length() + cfiTokens[1].length() + 2, cfiTokens[0].length() + cfiTokens[1].length() + cfiTokens[2].length() + 2) : null;
            } else {
                // A bare path is wrapped for toString but not split on commas, so any range text
                // stays inside the main path.
                this.cfiString = "epubcfi(" + cfiString + ")";
                cfiPathString = cfiString;
            }

            this.cfiStringNoAssertion = removeAssertion(this.cfiString);
            this.path = new Path(cfiPathString);
            // For a range whose path does not end in '!', the steps after the indirection belong
            // to both endpoints. For example, path "/6/4!/2" with start "/1:3" becomes path
            // "/6/4!" and start "/2/1:3". If the path has no indirection at all, clipIndirection
            // returns "" and the sub-paths are unchanged. An empty step list makes getLast throw,
            // which the outer catch wraps.
            if (cfiStartSubString != null) {
                // Check indirection
                LinkedList<Step> stepList = this.path.getStepList();
                if (!stepList.getLast().indirection) {
                    String pathString = this.path.clipIndirection();
                    cfiStartSubString = pathString + cfiStartSubString;
                    if (cfiEndSubString != null)
                        cfiEndSubString = pathString + cfiEndSubString;
                }
            }

            this.startSubPath = cfiStartSubString != null ? new Path(cfiStartSubString) : null;
            this.endSubPath = cfiEndSubString != null ? new Path(cfiEndSubString) : null;

        } catch (EpubCFIException e) {
            throw e;
        } catch (Exception e) {
			throw new EpubCFIException(e);
		}
    }

    /**
     * Strips escaped brackets first, then every bracketed group. For example "/4[body01]/10^[x^]"
     * becomes "/4/10". Removing "^]" first keeps an escaped bracket from ending an assertion
     * early.
     */
    public static String removeAssertion(String cfiString) {
        return cfiString.replaceAll("\\^(\\[|\\])", "").replaceAll("\\[[^\\]]*\\]", "");
    }

    public String toString() {
        return cfiString;
    }

    public String toNoAssertionString() {
        return cfiStringNoAssertion;
    }

    /**
     * For a range this is the start sub-path. Otherwise it is the part of the path after the first
     * indirection, e.g. "/6/4!/2/1:3" gives "/2/1:3".
     */
    public String getStartString() {
        return startSubPath != null ? startSubPath.toString() : path.toAfterIndirectionString();
    }

    public String getEndString() {
        return endSubPath != null ? endSubPath.toString() : null;
    }

    /**
     * False when either side has no path; otherwise Path.isSameIndirection decides.
     */
    public boolean isSameIndirection(EpubCFI cfi) {
        if (this.path == null || cfi == null || cfi.getPath() == null)
            return false;

        return this.path.isSameIndirection(cfi.getPath());
    }

    public Path getPath() {
        return path;
    }

    public Path getStartSubPath() {
        return startSubPath;
    }

    public Path getEndSubPath() {
        return endSubPath;
    }

    /**
     * Treats every pair of CFIs as equal.
     */
    @Override
    public int compareTo(EpubCFI epubCFI) {
        return 0;
    }

    public static class EpubCFIException extends Exception {
		private static final long serialVersionUID = 1L;

		public EpubCFIException(Throwable throwable) {
			super(throwable);
		}
	}

    public static class Path {
        private String cfiString;
        private String cfiStringNoAssertion;
        private LinkedList<Step> stepList;
        private String cfiStringAfterIndirection;

        /**
         * Splitting on '/' leaves an empty first piece for a leading slash. Empty pieces are
         * skipped, and each remaining piece gets its '/' back so Step's leading-slash check
         * passes.
         */
        public Path(String cfiString) throws EpubCFIException {
            try {
                this.cfiString = cfiString;
                this.cfiStringNoAssertion = removeAssertion(cfiString);
                this.stepList = new LinkedList<>();
                for (String stepString : cfiString.split("/")) {
                    if (NamoUtil.isEmpty(stepString))
                        continue;

                    stepList.add(new Step("/" + stepString));
                }

                // Collects the steps that follow the first indirection step, excluding that step
                // itself. "/6/14!/4/10" gives "/4/10", and a path without '!' gives "".
                boolean hasIndirection = false;
                StringBuilder afterIndirectionString = new StringBuilder();
                for (Step step : stepList) {
                    if (!hasIndirection && step.indirection) {
                        hasIndirection = true;
                        continue;
                    }

                    if (hasIndirection)
                        afterIndirectionString.append(step.getStep());
                }

                this.cfiStringAfterIndirection = afterIndirectionString.toString();
            } catch (EpubCFIException e) {
                throw e;
            } catch (Exception e) {
                throw new EpubCFIException(e);
            }
        }

        public LinkedList<Step> getStepList() {
            return stepList;
        }

        public String toString() {
            return cfiString;
        }

        public String toNoAssertionString() {
            return cfiStringNoAssertion;
        }

        public String toAfterIndirectionString() {
            return cfiStringAfterIndirection;
        }

        /**
         * Mutates this path: it keeps the steps up to and including the first indirection,
         * rebuilds both strings from them, and returns the former after-indirection text. For
         * "/6/14!/4/2", removeCount is 4-1-1 = 2. The result is "/4/2" and the path becomes
         * "/6/14!". With no indirection, lastIndex reaches size and removeCount is -1, so nothing
         * is removed and "" is returned. A second call also returns "".
         */
        public String clipIndirection() {
            String result = this.cfiStringAfterIndirection;
            this.cfiString = "";
            this.cfiStringNoAssertion = "";
            this.cfiStringAfterIndirection = "";

            int lastIndex = 0;
            for (;lastIndex < stepList.size(); lastIndex++) {
                Step step = stepList.get(lastIndex);
                this.cfiString += step.getStep();
                this.cfiStringNoAssertion += step.toNoAssertionString();
                if (step.indirection)
                    break;
            }

            int removeCount = stepList.size() - 1 - lastIndex;
            for (int i = 0; i < removeCount; i++)
                this.stepList.removeLast();

            return result;
        }

        /**
         * Walks both step lists in parallel up to this path's first indirection step. It returns
         * true only when the other path has an indirection at the same position and all indexes up
         * to there match. Assertions and offsets are ignored. "/6/14!/4" versus "/6/14!/2" gives
         * true; versus "/6/12!/4" gives false; a path with no '!' always gives false.
         */
        public boolean isSameIndirection(Path path) {
            boolean result = false;
            LinkedList<Step> stepList = path.getStepList();

            for (int i = 0; i < this.stepList.size(); i++) {
                if (i >= stepList.size())
                    return false;

                Step step1 = this.stepList.get(i);
                Step step2 = stepList.get(i);

                if (step1.indirection) {
                    result = step2.indirection && step1.index == step2.index;
                    break;
                }

                if (step1.index != step2.index)
                    return false;
            }

            return result;
        }
    }

    public static class Step {
        private String cfiString;
        private String cfiStringNoAssertion;
        private String assertion;
        private boolean indirection;
        private int index;
        private int characterOffset;
        private float temporalOffset;
        private float spatialOffsetX;
        private float spatialOffsetY;

        /**
         * Worked example: "/14[xchap01]!" gives assertion "xchap01", indirection true and index
         * 14. "/1:3" gives index 1 and character offset 3. Offsets not present stay 0, and text
         * after the recognised parts is ignored.
         */
        public Step(String cfiString) throws EpubCFIException {
            try {
                if (cfiString.indexOf("/") != 0)
                    throw new IllegalArgumentException();

                this.cfiString = cfiString;
                // The assertion spans from the first '[' to the last ']', so escape markers inside
                // it are kept as written.
                if (cfiString.contains("[") && cfiString.contains("]"))
                    this.assertion = cfiString.substring(cfiString.indexOf("[") + 1, cfiString.lastIndexOf("]"));

                this.cfiStringNoAssertion = removeAssertion(cfiString);

                String cfi = this.cfiStringNoAssertion;
                // A '!' is only recognised as the last character once assertions are removed, and
                // it is cut off before the index is matched.
                if (this.cfiStringNoAssertion.charAt(this.cfiStringNoAssertion.length() - 1) == '!') {
                    this.indirection = true;
                    cfi = this.cfiStringNoAssertion.substring(0, this.cfiStringNoAssertion.length() - 1);
                }

                // The index must be digits directly after '/'; anything else raises
                // IllegalArgumentException, which the catch wraps.
                Pattern pattern = Pattern.compile("^/(\\d+)");
                Matcher matcher = pattern.matcher(cfi);
                if (!matcher.find())
                    throw new IllegalArgumentException();

                this.index = Integer.parseInt(matcher.group(1));
                cfi = cfi.substring(matcher.group().length());

                // The optional parts are tried in a fixed order, ':' then '~' then '@'. Each match
                // is consumed before the next pattern is tried, so they must appear in that order.
                pattern = Pattern.compile("^:(\\d+)");
                matcher = pattern.matcher(cfi);
                if (matcher.find()) {
                    this.characterOffset = Integer.parseInt(matcher.group(1));
                    cfi = cfi.substring(matcher.group().length());
                }

                pattern = Pattern.compile("^~(\\d+\\.?\\d*)");
                matcher = pattern.matcher(cfi);
                if (matcher.find()) {
                    this.temporalOffset = Float.parseFloat(matcher.group(1));
                    cfi = cfi.substring(matcher.group().length());
                }

                // Spatial offset as "@x:y". Both numbers are required for the match, otherwise
                // both stay 0.
                pattern = Pattern.compile("^@(\\d+\\.?\\d*):(\\d+\\.?\\d*)");
                matcher = pattern.matcher(cfi);
                if (matcher.find()) {
                    this.spatialOffsetX = Float.parseFloat(matcher.group(1));
                    this.spatialOffsetY = Float.parseFloat(matcher.group(2));
                    cfi = cfi.substring(matcher.group().length());
                }

            } catch (Exception e) {
                throw new EpubCFIException(e);
            }
        }

        public String toString() {
            return cfiString;
        }

        public String toNoAssertionString() {
            return cfiStringNoAssertion;
        }

        /**
         * Builds a readable dump of every parsed field; nothing else here depends on it.
         */
        public String info() {
            StringBuilder sb = new StringBuilder();
            sb.append("index = ")
                    .append(this.index)
                    .append(", character offset = ")
                    .append(this.characterOffset)
                    .append(", temporal offset = ")
                    .append(this.temporalOffset)
                    .append(", spatial offset = (")
                    .append(this.spatialOffsetX)
                    .append(":")
                    .append(this.spatialOffsetY)
                    .append("), indirection = ")
                    .append(this.indirection)
                    .append(", assertion = ")
                    .append(this.assertion);

            return sb.toString();
        }

        public String getStep() {
            return cfiString;
        }

        public String getAssertion() {
            return assertion;
        }

        public boolean isIndirection() {
            return indirection;
        }

        public int getIndex() {
            return index;
        }

        public int getCharacterOffset() {
            return characterOffset;
        }

        public float getTemporalOffset() {
            return temporalOffset;
        }

        public float getSpatialOffsetX() {
            return spatialOffsetX;
        }

        public float getSpatialOffsetY() {
            return spatialOffsetY;
        }
    }
}
