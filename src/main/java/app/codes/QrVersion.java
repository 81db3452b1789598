/*
 * Holds a fixed table of 30 symbol versions, each with its width, height, horizontal and vertical
 * margins and error-correction block layout, built once into a static array when the class loads.
 * forDimensions maps an even width and height to the matching entry, and callers then read its
 * sizes, margins and total codeword count through the getters. The constructor works out each
 * version's total codeword count from its EcBlocks. Each group of blocks adds its count times the
 * sum of its data codewords and the shared per-block error-correction codewords.
 */
package app.codes;

import com.google.zxing.FormatException;

public final class QrVersion {

    /**
     * Filled in version-number order, which is also the order forDimensions searches in.
     */
    private static final QrVersion[] VERSIONS = buildVersions();
    private final int versionNumber;
    private final int width;
    private final int height;
    private final int horizontalMargin;
    private final int verticalMargin;

    /**
     * The block layout: one error-correction codeword count shared by every block, plus one or two
     * groups of blocks.
     */
    private final EcBlocks ecBlocks;
    /**
     * Computed once in the constructor, so the getter does no work.
     */
    private final int totalCodewords;

    private QrVersion(int versionNumber, int width, int height, int horizontalMargin, int verticalMargin, EcBlocks ecBlocks) {
        this.versionNumber = versionNumber;
        this.width = width;
        this.height = height;
        this.horizontalMargin = horizontalMargin;
        this.verticalMargin = verticalMargin;
        this.ecBlocks = ecBlocks;

        // Calculate total number of codewords
        int ecPerBlock = ecBlocks.getEcCodewordsPerBlock();
        // Version 1 has one group of 1 block with 3 data codewords and 5 error-correction
        // codewords, giving 1 × (3 + 5) = 8.
        EcBlock[] ecBlockArray = ecBlocks.getBlocks();
        int total = 0;
        for (EcBlock ecBlock : ecBlockArray) {
            // For version 24 the two groups give 8 × (156 + 62) + 2 × (155 + 62) = 1744 + 434 =
            // 2178.
            total += ecBlock.getCount() * (ecBlock.getDataCodewords() + ecPerBlock);
        }
        this.totalCodewords = total;
    }

    /**
     * Versions 1 to 24 are square (width equals height) and versions 25 to 30 are rectangular;
     * only version 24 has two block groups.
     */
    private static QrVersion[] buildVersions() {
        return new QrVersion[] {
                new QrVersion(1, 10, 10, 8, 8,
                        new EcBlocks(5, new EcBlock(1, 3))),
                new QrVersion(2, 12, 12, 10, 10,
                        new EcBlocks(7, new EcBlock(1, 5))),
                new QrVersion(3, 14, 14, 12, 12,
                        new EcBlocks(10, new EcBlock(1, 8))),
                new QrVersion(4, 16, 16, 14, 14,
                        new EcBlocks(12, new EcBlock(1, 12))),
                new QrVersion(5, 18, 18, 16, 16,
                        new EcBlocks(14, new EcBlock(1, 18))),
                new QrVersion(6, 20, 20, 18, 18,
                        new EcBlocks(18, new EcBlock(1, 22))),
                new QrVersion(7, 22, 22, 20, 20,
                        new EcBlocks(20, new EcBlock(1, 30))),
                new QrVersion(8, 24, 24, 22, 22,
                        new EcBlocks(24, new EcBlock(1, 36))),
                new QrVersion(9, 26, 26, 24, 24,
                        new EcBlocks(28, new EcBlock(1, 44))),
                new QrVersion(10, 32, 32, 14, 14,
                        new EcBlocks(36, new EcBlock(1, 62))),
                new QrVersion(11, 36, 36, 16, 16,
                        new EcBlocks(42, new EcBlock(1, 86))),
                new QrVersion(12, 40, 40, 18, 18,
                        new EcBlocks(48, new EcBlock(1, 114))),
                new QrVersion(13, 44, 44, 20, 20,
                        new EcBlocks(56, new EcBlock(1, 144))),
                new QrVersion(14, 48, 48, 22, 22,
                        new EcBlocks(68, new EcBlock(1, 174))),
                new QrVersion(15, 52, 52, 24, 24,
                        new EcBlocks(42, new EcBlock(2, 102))),
                new QrVersion(16, 64, 64, 14, 14,
                        new EcBlocks(56, new EcBlock(2, 140))),
                new QrVersion(17, 72, 72, 16, 16,
                        new EcBlocks(36, new EcBlock(4, 92))),
                new QrVersion(18, 80, 80, 18, 18,
                        new EcBlocks(48, new EcBlock(4, 114))),
                new QrVersion(19, 88, 88, 20, 20,
                        new EcBlocks(56, new EcBlock(4, 144))),
                new QrVersion(20, 96, 96, 22, 22,
                        new EcBlocks(68, new EcBlock(4, 174))),
                new QrVersion(21, 104, 104, 24, 24,
                        new EcBlocks(56, new EcBlock(6, 136))),
                new QrVersion(22, 120, 120, 18, 18,
                        new EcBlocks(68, new EcBlock(6, 175))),
                new QrVersion(23, 132, 132, 20, 20,
                        new EcBlocks(62, new EcBlock(8, 163))),
                new QrVersion(24, 144, 144, 22, 22,
                        new EcBlocks(62, new EcBlock(8, 156), new EcBlock(2, 155))),
                new QrVersion(25, 8, 18, 6, 16,
                        new EcBlocks(7, new EcBlock(1, 5))),
                new QrVersion(26, 8, 32, 6, 14,
                        new EcBlocks(11, new EcBlock(1, 10))),
                new QrVersion(27, 12, 26, 10, 24,
                        new EcBlocks(14, new EcBlock(1, 16))),
                new QrVersion(28, 12, 36, 10, 16,
                        new EcBlocks(18, new EcBlock(1, 22))),
                new QrVersion(29, 16, 36, 14, 16,
                        new EcBlocks(24, new EcBlock(1, 32))),
                new QrVersion(30, 16, 48, 14, 22,
                        new EcBlocks(28, new EcBlock(1, 49))),
        };
    }

    /**
     * Returns the version whose symbol has the given width and height.
     */
    public static QrVersion forDimensions(int width, int height) throws FormatException {
        // Every size in the table is even, so an odd width or height, such as 9 by 9, is rejected
        // before the search.
        if ((width & 0x01) != 0 || (height & 0x01) != 0) {
            throw FormatException.getFormatInstance();
        }
        // A linear scan of the table; for example 10 by 10 returns version 1 and 8 by 18 returns
        // version 25.
        for (QrVersion version : VERSIONS) {
            if (version.width == width && version.height == height) {
                return version;
            }
        }
        // Reached for even sizes not in the table, such as 10 by 12.
        throw FormatException.getFormatInstance();
    }

    public int getVerticalMargin() {
        return verticalMargin;
    }

    public int getHorizontalMargin() {
        return horizontalMargin;
    }

    /**
     * Package-private, so only code in this package reads the block layout.
     */
    EcBlocks getEcBlocks() {
        return ecBlocks;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getTotalCodewords() {
        return totalCodewords;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    @Override
    public String toString() {
        return String.valueOf(versionNumber);
    }

    /**
     * One group of identical blocks: how many blocks there are and how many data codewords each
     * block carries.
     */
    static final class EcBlock {

        private final int count;
        private final int dataCodewords;

        int getCount() {
            return count;
        }

        int getDataCodewords() {
            return dataCodewords;
        }

        private EcBlock(int count, int dataCodewords) {
            this.count = count;
            this.dataCodewords = dataCodewords;
        }
    }

    /**
     * Pairs the per-block error-correction codeword count with its one or two block groups;
     * getBlocks returns the stored array itself.
     */
    static final class EcBlocks {
        private final int ecCodewordsPerBlock;
        private final EcBlock[] blocks;

        EcBlock[] getBlocks() {
            return blocks;
        }

        int getEcCodewordsPerBlock() {
            return ecCodewordsPerBlock;
        }

        /**
         * Used by every version with a single block group.
         */
        private EcBlocks(int ecCodewordsPerBlock, EcBlock ecBlock) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blocks = new EcBlock[] { ecBlock };
        }

        /**
         * Used by the only version whose blocks differ in data size: version 24, with 8 blocks of
         * 156 and 2 blocks of 155 data codewords.
         */
        private EcBlocks(int ecCodewordsPerBlock,
                         EcBlock ecBlock1,
                         EcBlock ecBlock2) {
            this.ecCodewordsPerBlock = ecCodewordsPerBlock;
            this.blocks = new EcBlock[] { ecBlock1, ecBlock2 };
        }
    }

}
