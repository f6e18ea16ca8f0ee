/*
 * Finds and decodes a Data Matrix symbol in a scanned image. With the PURE_BARCODE hint,
 * extractPureBits reads the module grid straight from an unrotated image. Otherwise the reader
 * takes four corners from a rectangle finder and uses the two sides with the fewest black/white
 * transitions as the solid L border to orient the symbol. It then estimates the module counts,
 * refines the top-right corner, and samples one bit per module through a perspective transform.
 * Either grid goes to the shared decoder, and the decoded text, bytes, corner points and optional
 * metadata form the ScanResult.
 */
package barcode.datamatrix;

import barcode.BadChecksumException;
import barcode.BadFormatException;
import barcode.BarcodeReader;
import barcode.CodeFormat;
import barcode.CodeNotFoundException;
import barcode.DecodeHint;
import barcode.ResultMetadata;
import barcode.ScanPoint;
import barcode.ScanResult;

import bits.BitGrid;
import bits.DecodedData;

import detect.RectangleFinder;

import edges.PointPair;
import edges.PointPairComparator;

import geometry.QuadTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import numeric.GridMath;

import scan.ImageScanner;

import util.SharedHandler;

/**
 * This implementation can detect and decode Data Matrix codes in an image.
 */
public final class DataMatrixReader implements BarcodeReader {
    public static final ScanPoint[] NO_POINTS = new ScanPoint[0];
    /**
     * One decoder instance is reused by every decode call on this reader.
     */
    public final SharedHandler decoder = new SharedHandler(21);

    /**
     * Locates and decodes a Data Matrix code in an image.
     *
     * @return the result decoded from the Data Matrix code
     * @throws CodeNotFoundException if a Data Matrix code cannot be found
     * @throws BadFormatException if a Data Matrix code cannot be decoded
     */
    @Override
    public ScanResult decode(ImageScanner image) throws BadChecksumException, BadFormatException, CodeNotFoundException {
        return decode(image, null);
    }

    @Override
    public ScanResult decode(ImageScanner image, Map hints) throws BadChecksumException, BadFormatException, CodeNotFoundException {

        DecodedData decoderResult;
        ScanPoint[] points;
        // Only the presence of the PURE_BARCODE key matters; its value is never read.
        if (hints != null && hints.containsKey(DecodeHint.PURE_BARCODE)) {
            BitGrid bits = extractPureBits(image.getBitGrid());
            decoderResult = decoder.decode(bits);
            // The pure path locates no corners, so the result carries an empty point array.
            points = NO_POINTS;
        } else {
            BitGrid bits = image.getBitGrid();
            ImageScanner detector = new ImageScanner(bits, 6);
            ScanPoint[] cornerPoints = ((RectangleFinder) detector.rectangleFinder).findCorners();
            ScanPoint pointA = cornerPoints[0];
            ScanPoint pointB = cornerPoints[1];
            ScanPoint pointC = cornerPoints[2];
            ScanPoint pointD = cornerPoints[3];
            // Sort the four sides by their number of black/white transitions
            ArrayList transitions = new ArrayList<>(4);
            // The pairs AB, AC, BD and CD are taken as the four sides, so A and D are treated as
            // opposite corners, and so are B and C.
            transitions.add(detector.transitionsBetween(pointA, pointB));
            transitions.add(detector.transitionsBetween(pointA, pointC));
            transitions.add(detector.transitionsBetween(pointB, pointD));
            transitions.add(detector.transitionsBetween(pointC, pointD));
            Collections.sort(transitions, new PointPairComparator());
            // In a Data Matrix symbol two adjacent sides are solid and the other two alternate, so
            // the two sides with the fewest transitions should form the L.
            PointPair lSideOne = (PointPair) transitions.get(0);
            PointPair lSideTwo = (PointPair) transitions.get(1);
            // The corner shared by the two sides with the fewest transitions is counted twice
            HashMap pointCount = new HashMap<>();
            ImageScanner.increment(pointCount, lSideOne.from);
            ImageScanner.increment(pointCount, lSideOne.to);
            ImageScanner.increment(pointCount, lSideTwo.from);
            ImageScanner.increment(pointCount, lSideTwo.to);
            ScanPoint maybeTopLeft = null;
            ScanPoint bottomLeft = null;
            ScanPoint maybeBottomRight = null;
            // HashMap order is arbitrary, so which once-counted corner is which is only settled
            // after orderPoints sorts them below.
            for (Map.Entry entry : (Set<Map.Entry>) pointCount.entrySet()) {
                ScanPoint point = (ScanPoint) entry.getKey();
                if (((Integer) entry.getValue()).intValue() == 2) {
                    bottomLeft = point;
                    continue;
                }
                if (maybeTopLeft == null) {
                    maybeTopLeft = point;
                    continue;
                }
                maybeBottomRight = point;
            }
            // If the two lowest sides are opposite sides, no corner is counted twice and
            // bottomLeft stays null, so the code is reported as not found.
            if (maybeTopLeft == null || bottomLeft == null || maybeBottomRight == null) {
                throw CodeNotFoundException.INSTANCE;
            }
            ScanPoint[] corners = {maybeTopLeft, bottomLeft, maybeBottomRight};
            ScanPoint.orderPoints(corners);
            // The sorted array is read as bottom-right, bottom-left, top-left.
            ScanPoint bottomRight = corners[0];
            bottomLeft = corners[1];
            ScanPoint topLeft = corners[2];
            // The top right corner is the first corner not on the two sides found above
            ScanPoint topRight = pointA;
            // For example, if pointCount holds A, B and D, then A and B are present and C is not,
            // so C becomes the top right. If A is absent, A is kept.
            if (pointCount.containsKey(pointA)) {
                if (!pointCount.containsKey(pointB)) {
                    topRight = pointB;
                } else if (!pointCount.containsKey(pointC)) {
                    topRight = pointC;
                } else {
                    topRight = pointD;
                }
            }
            PointPair topLeftToTopRight = detector.transitionsBetween(topLeft, topRight);
            PointPair bottomRightToTopRight = detector.transitionsBetween(bottomRight, topRight);
            int transitionsTop = topLeftToTopRight.transitions;
            // Each dimension is the transition count rounded up to even, plus 2: 13 transitions
            // give 14 and then 16, and 10 give 12.
            int dimensionTop = ((transitionsTop & 1) == 1 ? transitionsTop + 1 : transitionsTop) + 2;
            int transitionsRight = bottomRightToTopRight.transitions;
            int dimensionRight = ((transitionsRight & 1) == 1 ? transitionsRight + 1 : transitionsRight) + 2;
            int scaledTop = dimensionTop * 4;
            int scaledRight = dimensionRight * 7;
            Object sourceGrid = detector.grid;
            float topLeftY = topLeft.y;
            float topLeftX = topLeft.x;
            float topRightY = topRight.y;
            float topRightX = topRight.x;
            float bottomRightY = bottomRight.y;
            float bottomRightX = bottomRight.x;
            int dimensionCorrectedTop;
            BitGrid gridToSample;
            int dimensionCorrectedRight;
            // The symbol is taken as square when each dimension is less than 7/4 of the other. Top
            // 16 and right 16 give 64 < 112 both ways, while top 32 and right 12 fail 128 < 84 and
            // go to the rectangular branch.
            if (scaledTop < scaledRight && dimensionRight * 4 < dimensionTop * 7) {
                // Square symbol
                int dimension = Math.min(dimensionRight, dimensionTop);
                // The correction is about one module length, the bottom side divided by the module
                // count; candidate1 steps that far beyond topRight along the top side's direction.
                float bottomSide = GridMath.round(ScanPoint.distance(bottomLeft, bottomRight));
                float dimensionAsFloat = dimension;
                float correction = bottomSide / dimensionAsFloat;
                float topSide = GridMath.round(ScanPoint.distance(topLeft, topRight));
                ScanPoint candidate1 = new ScanPoint((topRightX - topLeftX) / topSide * correction + topRightX,
                        correction * ((topRightY - topLeftY) / topSide) + topRightY);
                float correction2 = GridMath.round(ScanPoint.distance(bottomLeft, topLeft)) / dimensionAsFloat;
                // candidate2 steps about one module beyond topRight along the direction from
                // bottom-right to top-right, using the left side's length for the module size.
                float rightSide = GridMath.round(ScanPoint.distance(bottomRight, topRight));
                ScanPoint candidate2 = new ScanPoint((topRightX - bottomRightX) / rightSide * correction2 + topRightX,
                        correction2 * ((topRightY - bottomRightY) / rightSide) + topRightY);
                // If only one candidate lies inside the image, it is used; if neither does,
                // candidate2 becomes null and topRight is kept.
                if (!detector.contains(candidate1)) {
                    if (!detector.contains(candidate2)) {
                        candidate2 = null;
                    }
                } else if (detector.contains(candidate2)) {
                    PointPair firstFromTopLeft = detector.transitionsBetween(topLeft, candidate1);
                    PointPair firstFromBottomRight = detector.transitionsBetween(bottomRight, candidate1);
                    int firstDifference = Math.abs(firstFromTopLeft.transitions - firstFromBottomRight.transitions);
                    PointPair secondFromTopLeft = detector.transitionsBetween(topLeft, candidate2);
                    PointPair secondFromBottomRight = detector.transitionsBetween(bottomRight, candidate2);
                    // When both are inside, the candidate whose transition counts from top-left
                    // and from bottom-right differ least wins, as a square has equal sides; a tie
                    // keeps candidate1.
                    if (firstDifference <= Math.abs(secondFromTopLeft.transitions - secondFromBottomRight.transitions)) {
                        candidate2 = candidate1;
                    }
                } else {
                    candidate2 = candidate1;
                }
                if (candidate2 != null) {
                    topRight = candidate2;
                }
                PointPair fromTopLeft = detector.transitionsBetween(topLeft, topRight);
                PointPair fromBottomRight = detector.transitionsBetween(bottomRight, topRight);
                // This takes the larger count plus one, rounded up to even: 13 gives 14, and 14
                // gives 15 and then 16. Both sides then use this one dimension.
                dimensionCorrectedTop = Math.max(fromTopLeft.transitions, fromBottomRight.transitions) + 1;
                if ((dimensionCorrectedTop & 1) == 1) {
                    dimensionCorrectedTop++;
                }
                gridToSample = (BitGrid) sourceGrid;
                dimensionCorrectedRight = dimensionCorrectedTop;
            } else {
                // Rectangular symbol
                float correction = (float) GridMath.round(ScanPoint.distance(bottomLeft, bottomRight)) / dimensionTop;
                float topSide = GridMath.round(ScanPoint.distance(topLeft, topRight));
                ScanPoint candidate1 = new ScanPoint((topRightX - topLeftX) / topSide * correction + topRightX,
                        correction * ((topRightY - topLeftY) / topSide) + topRightY);
                float correction2 = (float) GridMath.round(ScanPoint.distance(bottomLeft, topLeft)) / dimensionRight;
                float rightSide = GridMath.round(ScanPoint.distance(bottomRight, topRight));
                ScanPoint candidate2 = new ScanPoint((topRightX - bottomRightX) / rightSide * correction2 + topRightX,
                        correction2 * ((topRightY - bottomRightY) / rightSide) + topRightY);
                // If only one candidate lies inside the image, it is used; if neither does,
                // topRight is kept.
                if (!detector.contains(candidate1)) {
                    if (!detector.contains(candidate2)) {
                        candidate1 = null;
                    } else {
                        candidate1 = candidate2;
                    }
                } else if (detector.contains(candidate2)) {
                    // When both are inside, the candidate whose transition counts deviate less in
                    // total from the expected dimensions wins; a tie keeps candidate1 because the
                    // test is strict.
                    int firstTopDifference = Math.abs(dimensionTop - detector.transitionsBetween(topLeft, candidate1).transitions);
                    int firstDifference = Math.abs(dimensionRight - detector.transitionsBetween(bottomRight, candidate1).transitions) + firstTopDifference;
                    int secondTopDifference = Math.abs(dimensionTop - detector.transitionsBetween(topLeft, candidate2).transitions);
                    if (firstDifference > Math.abs(dimensionRight - detector.transitionsBetween(bottomRight, candidate2).transitions) + secondTopDifference) {
                        candidate1 = candidate2;
                    }
                }
                if (candidate1 != null) {
                    topRight = candidate1;
                }
                PointPair fromTopLeft = detector.transitionsBetween(topLeft, topRight);
                PointPair fromBottomRight = detector.transitionsBetween(bottomRight, topRight);
                // Each side's count is rounded up to even, with no +1 as in the square case: 11
                // becomes 12, and 12 stays 12.
                dimensionCorrectedTop = fromTopLeft.transitions;
                if ((dimensionCorrectedTop & 1) == 1) {
                    dimensionCorrectedTop++;
                }
                dimensionCorrectedRight = fromBottomRight.transitions;
                if ((dimensionCorrectedRight & 1) == 1) {
                    dimensionCorrectedRight++;
                }
                gridToSample = (BitGrid) sourceGrid;
            }
            // Module centres run from 0.5 to dimension - 0.5, so the transform maps those centres
            // onto the four found corners and sampleGrid reads one bit per module. The width is
            // dimensionCorrectedTop and the height is dimensionCorrectedRight.
            float sampleRight = dimensionCorrectedTop - 0.5F;
            float sampleBottom = dimensionCorrectedRight - 0.5F;
            BitGrid sampled = GridMath.sampleGrid(gridToSample, dimensionCorrectedTop, dimensionCorrectedRight,
                    QuadTransform.quadToQuad(0.5F, 0.5F, sampleRight, 0.5F, sampleRight, sampleBottom, 0.5F, sampleBottom,
                    topLeft.x, topLeft.y, topRight.x, topRight.y, bottomRight.x, bottomRight.y, bottomLeft.x,
                    bottomLeft.y));
            // Corners are reported in the order top-left, bottom-left, bottom-right, top-right.
            points = new ScanPoint[]{topLeft, bottomLeft, bottomRight, topRight};
            decoderResult = decoder.decode(sampled);
        }
        ScanResult result = new ScanResult(decoderResult.text, decoderResult.rawBytes, points, CodeFormat.DATA_MATRIX);
        List byteSegments = decoderResult.byteSegments;
        // Byte segments and the error-correction level are added as metadata only when the decoder
        // supplied them.
        if (byteSegments != null) {
            result.putMetadata(ResultMetadata.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoderResult.ecLevel;
        if (ecLevel != null) {
            result.putMetadata(ResultMetadata.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return result;
    }

    /**
     * The reader keeps no per-image state between calls.
     */
    @Override
    public void reset() {
        // Nothing to reset.
    }


    /**
     * This method detects a code in a "pure" image -- that is, pure monochrome image
     * which contains only an unrotated, unskewed, image of a code, with some white border
     * around it.
     */
    private static BitGrid extractPureBits(BitGrid image) throws CodeNotFoundException {

        final int points[] = image.topLeftOnBit();
        final int bottomRightPoints[] = image.bottomRightOnBit();
        // Either lookup returning null means no set bit was found, so there is no code.
        if (points == null || bottomRightPoints == null) {
            throw CodeNotFoundException.INSTANCE;
        }

        final int left = points[0];
        final int top = points[1];

        int x = left;
        int y = top;

        final int width = image.width;
        // Walk right along the top row to measure the module size
        while (x < width && image.get(x, y)) {
            x++;
        }
        // A run that reaches the right edge leaves no white border to measure against, so the code
        // is rejected.
        if (x == width) {
            throw CodeNotFoundException.INSTANCE;
        }

        final int moduleSize = x - left;
        if (moduleSize == 0) {
            throw CodeNotFoundException.INSTANCE;
        }

        final int bottom = bottomRightPoints[1];
        final int right = bottomRightPoints[0];

        // For example, left 10, right 49 and a module size of 4 give (49 - 10 + 1) / 4 = 10
        // modules across; integer division drops any partial module.
        final int matrixWidth = (right - left + 1) / moduleSize;
        final int matrixHeight = (bottom - top + 1) / moduleSize;
        if (matrixWidth <= 0 || matrixHeight <= 0) {
            throw CodeNotFoundException.INSTANCE;
        }

        // Sampling starts half a module in so each read hits a module's centre: with size 4 and
        // left 10, x runs 12, 16, 20 and so on.
        final int nudge = moduleSize / 2;
        y += nudge;
        x = left + nudge;

        BitGrid bits = new BitGrid(matrixWidth, matrixHeight);
        for (int matrixY = 0; matrixY < matrixHeight; matrixY++, y += moduleSize) {
            final int iOffset = y;
            for (int matrixX = 0; matrixX < matrixWidth; matrixX++, x += moduleSize) {
                if (image.get(x, iOffset)) {
                    bits.set(matrixX, matrixY);
                }
            }
            // x is reset for each row, while y keeps advancing one module per row.
            x = left + nudge;
        }

        return bits;
    }

}
