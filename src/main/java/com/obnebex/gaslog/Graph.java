/*
 * Draws a line chart of gas price per gallon over time, using data read from the database through
 * DbAdapter. Coordinates are scaled so that one unit equals the view height. setup reads the date
 * and price ranges once and builds the paints, and onMeasure lays out the x label positions and
 * grid lines for the current aspect ratio. onDraw widens both ranges so each splits into four
 * whole steps, draws axes and labels, then fetches at most one price per date bucket and joins the
 * points. The y block must run before plotting, because calculatePlotPoint reads the
 * mIsSingleYPoint flag it sets, and almost all of this state is static, so every Graph instance
 * shares it.
 */
package com.obnebex.gaslog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import hirondelle.date4j.DateTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

public class Graph extends View {

  /* Reads gas mileage entries from the database. */
  private DbAdapter mDbHelper;

  /* Graph dimensions. */
  private static int mWidth, mHeight;
  /**
   * Width divided by height; because drawing is scaled by the height, this is also the x
   * coordinate of the right edge, e.g. a 480 by 240 view gives 2.0.
   */
  private static float mMultiplier;

  /**
   * Date span of the x axis; it starts as the earliest and latest entry dates, and onDraw widens
   * it so its length in days is a multiple of four.
   */
  private static DateTime mXLowerRange, mXUpperRange;
  /**
   * Days between neighbouring x ticks, a quarter of the widened span.
   */
  private static int mXStepAmount;
  /**
   * Horizontal positions in height units: the plot's left and right edges and the centres of
   * labels 2 to 5, which onMeasure sets.
   */
  private static float mXLeftEdge = 0.180f, mXRightEdge, mXLabel2, mXLabel3, mXLabel4, mXLabel5;
  /**
   * Five tick dates; each adjacent pair bounds one date bucket whose price becomes a plot point.
   */
  private static DateTime mXTick1, mXTick2, mXTick3, mXTick4, mXTick5;
  /**
   * Set in onDraw when every entry falls on one day; a single dot is then drawn and bucket
   * plotting is skipped.
   */
  private static boolean mIsSingleXPoint = false;

  /**
   * Price range in hundredths of the displayed unit, since labels divide by 100; onDraw raises the
   * upper bound until the span splits into four whole steps.
   */
  private static BigDecimal mYLowerRange, mYUpperRange, mYStepAmount;
  /**
   * Endpoint pairs for drawLines: four horizontal grid lines at y 0.1, 0.3, 0.5 and 0.7 across the
   * plot width.
   */
  private float[] mYAxisPoints;
  private static BigDecimal mYTick1, mYTick2, mYTick3, mYTick4, mYTick5;
  /**
   * True when the lowest and highest prices are equal, so points sit at a fixed height instead of
   * being scaled.
   */
  private static boolean mIsSingleYPoint = false;

  /* Formatters to round numbers. */
  private static final DecimalFormat decimalFormatter = new DecimalFormat("0.00");
  /**
   * FOUR is the number of axis intervals, and both ranges are made divisible by it.
   */
  private static final BigDecimal ZERO = new BigDecimal(0),
      FOUR = new BigDecimal(4), HUNDRED = new BigDecimal(100);

  /* Paints. */
  private static Paint mXAxis, mYAxis, mGraphLine, mXAxisLabel, mYAxisLabel, mAvgLine;

  private static float mPointRadius = 0.018f;
  private static float mXLabelEdgePadding = 0.090f;
  /**
   * First x label centre, 0.180 + 0.090 = 0.270; unlike labels 2 to 5, it does not depend on the
   * view size.
   */
  private static float mXLabel1 = mXLeftEdge + mXLabelEdgePadding;

  public Graph(Context context) {
    super(context);
    setup(context);
  }

  public Graph(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup(context);
  }

  public Graph(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(context);
  }

  /**
   * The adapter opened here stays open for the queries onDraw makes and is closed in
   * onDetachedFromWindow; the ranges are read only once, here.
   */
  private void setup(Context context) {
    mDbHelper = new DbAdapter(context);
    mDbHelper.open();

    // Dates come back as day counts from DateUtils.mEpoc; a count of zero lands on mEpoc itself,
    // which onDraw treats as no data.
    mXLowerRange = DateUtils.mEpoc.plusDays(mDbHelper.fetchEarliestDate());
    mXUpperRange = DateUtils.mEpoc.plusDays(mDbHelper.fetchLatestDate());

    mYLowerRange = new BigDecimal(mDbHelper.fetchLowestPricePerGallon());
    mYUpperRange = new BigDecimal(mDbHelper.fetchHighestPricePerGallon());

    mXAxis = new Paint();
    mXAxis.setColor(0xFFFFFFFF);

    mYAxis = new Paint();
    mYAxis.setColor(0xFF5A5955);

    mXAxisLabel = new Paint();
    mXAxisLabel.setColor(0xFFD7D7BF);
    mXAxisLabel.setAntiAlias(true);
    // Text in height units is far below a pixel; without linear text every glyph advance rounds
    // to zero and a label's characters draw on top of each other.
    mXAxisLabel.setLinearText(true);
    // A size of 0.060 is six percent of the view height once onDraw scales the canvas; stroke,
    // shadow and dash sizes below use the same units.
    mXAxisLabel.setTextSize(0.060f);
    mXAxisLabel.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    mXAxisLabel.setTextAlign(Paint.Align.CENTER);

    mYAxisLabel = new Paint();
    mYAxisLabel.setColor(0xFF7D7C76);
    mYAxisLabel.setAntiAlias(true);
    mYAxisLabel.setLinearText(true);
    mYAxisLabel.setTextSize(0.060f);
    mYAxisLabel.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
    mYAxisLabel.setTextAlign(Paint.Align.LEFT);

    mGraphLine = new Paint();
    mGraphLine.setAntiAlias(true);
    mGraphLine.setStrokeCap(Paint.Cap.ROUND);
    mGraphLine.setStrokeWidth(0.014f);
    mGraphLine.setColor(0xFF2283A3);
    mGraphLine.setShadowLayer(0.020f, 0.0f, 0.0f, 0xFF2283A3);

    mAvgLine = new Paint();
    mAvgLine.setAntiAlias(true);
    mAvgLine.setStrokeCap(Paint.Cap.SQUARE);
    mAvgLine.setColor(0xDDAFCD39);
    mAvgLine.setPathEffect(new DashPathEffect(new float[]{0.010f, 0.010f}, 1));
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    mWidth = View.MeasureSpec.getSize(widthMeasureSpec);
    mHeight = View.MeasureSpec.getSize(heightMeasureSpec);
    mMultiplier = (float) (1.0 * mWidth / mHeight);
    mXRightEdge = mMultiplier;
    // Spaces the labels evenly from mXLabel1 to the right edge minus padding; a 2.0 ratio gives a
    // step of (2.0 - 0.09 - 0.27) / 4 = 0.41, so the centres are 0.27, 0.68, 1.09, 1.50 and 1.91.
    float stepAmount = (mXRightEdge - mXLabelEdgePadding - mXLabel1) / 4;
    mXLabel2 = mXLabel1 + stepAmount;
    mXLabel3 = mXLabel2 + stepAmount;
    mXLabel4 = mXLabel3 + stepAmount;
    mXLabel5 = mXRightEdge - mXLabelEdgePadding;
    mYAxisPoints =
        new float[]{
            mXLeftEdge, 0.1f, mXRightEdge, 0.1f, mXLeftEdge, 0.3f, mXRightEdge, 0.3f, mXLeftEdge,
            0.5f, mXRightEdge, 0.5f, mXLeftEdge, 0.7f, mXRightEdge, 0.7f
        };
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (mDbHelper != null) {
      mDbHelper.close();
    }
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // After this scale one unit is the view height on both axes: y runs from 0 at the top to 1 at
    // the bottom, and x runs from 0 to mMultiplier.
    canvas.scale(mHeight, mHeight);
    canvas.drawColor(Color.TRANSPARENT);

    if (mYLowerRange != null
        && mYUpperRange != null
        && mYLowerRange.intValue() > 0
        && mYUpperRange.intValue() > 0) {
      // Equal prices would make the scaled span zero, so this branch draws one grid line at 0.45
      // with a single label instead.
      if (mYLowerRange.compareTo(mYUpperRange) == 0) { // All data have same PPG value.
        mIsSingleYPoint = true;
        /* Horizontal grid line. */
        canvas.drawLine(mXLeftEdge, .450f, mXRightEdge, .45f, mYAxis);
        /* Y-Axis label. */
        canvas.drawText(
            StringUtils.CURRENCY_SYMBOL
                + decimalFormatter.format(mYUpperRange.divide(HUNDRED)),
            0f, 0.470f, mYAxisLabel);
      } else { // Multiple PPG values.
        mIsSingleYPoint = false;
        /* Handle case where data points are less than 4 apart. */
        if (mYUpperRange.subtract(mYLowerRange).compareTo(FOUR) < 0) {
          mYUpperRange = mYUpperRange.add(mYUpperRange.subtract(mYLowerRange));
        }
        /* Handle case where Y range isn't divisible by 4. */
        if (mYUpperRange
            .subtract(mYLowerRange)
            .divideAndRemainder(FOUR)[1]
            .compareTo(ZERO)
            > 0) {
          mYUpperRange = findYCeil(mYUpperRange);
        }
        /* Y-axis. */
        canvas.drawLines(mYAxisPoints, mYAxis);
        /* Y-Axis labels. */
        BigDecimal diff = mYUpperRange.subtract(mYLowerRange);
        // The division is exact because the span is divisible by four; 300 to 304 gives a step of
        // 1 and ticks 300, 301, 302, 303 and 304.
        mYStepAmount = diff.divideToIntegralValue(FOUR);
        mYTick1 = mYLowerRange;
        mYTick2 = mYLowerRange.add(mYStepAmount);
        mYTick3 = mYTick2.add(mYStepAmount);
        mYTick4 = mYTick3.add(mYStepAmount);
        mYTick5 = mYUpperRange;
        // Labels run from mYTick5 at the top grid line down to mYTick1 at the x axis, with each
        // baseline 0.02 below its line.
        canvas.drawText(
            StringUtils.CURRENCY_SYMBOL
                + decimalFormatter.format(mYTick5.divide(HUNDRED)),
            0f, 0.120f, mYAxisLabel);
        canvas.drawText(
            StringUtils.CURRENCY_SYMBOL
                + decimalFormatter.format(mYTick4.divide(HUNDRED)),
            0f, 0.320f, mYAxisLabel);
        canvas.drawText(
            StringUtils.CURRENCY_SYMBOL
                + decimalFormatter.format(mYTick3.divide(HUNDRED)),
            0f, 0.520f, mYAxisLabel);
        canvas.drawText(
            StringUtils.CURRENCY_SYMBOL
                + decimalFormatter.format(mYTick2.divide(HUNDRED)),
            0f, 0.720f, mYAxisLabel);
        canvas.drawText(
            StringUtils.CURRENCY_SYMBOL
                + decimalFormatter.format(mYTick1.divide(HUNDRED)),
            0f, 0.920f, mYAxisLabel);

        // Maps the average price onto the same 0.1 to 0.9 band as the points; this runs only in
        // the multi-price branch, where the span is non-zero.
        float avgPricePerGallonPoint =
            scaleYNumber(
                new BigDecimal(mDbHelper.calculateAveragePricePerGallon()), mYUpperRange,
                mYLowerRange).floatValue();
        canvas.drawLine(mXLeftEdge + 0.005f, avgPricePerGallonPoint, mXRightEdge,
            avgPricePerGallonPoint, mAvgLine);
      }
    }

    if (mXLowerRange != null
        && mXUpperRange != null
        && !mXLowerRange.isSameDayAs(DateUtils.mEpoc)
        && !mXUpperRange.isSameDayAs(DateUtils.mEpoc)) {
      /* X-axis. */
      canvas.drawLine(mXLeftEdge, 0.900f, mXRightEdge, 0.900f, mXAxis);

      /* X-Axis labels. */
      String format = "M/D";
      if (mXLowerRange.numDaysFrom(mXUpperRange) > 365) {
        format = "M/D/YY";
      }
      // All entries fall on one day, so one label and one dot are drawn at the horizontal centre,
      // at 0.45 to match the single-price line.
      if (mXLowerRange.numDaysFrom(mXUpperRange) == 0) { // All data points are from a single day.
        mIsSingleXPoint = true;
        canvas.drawText(
            mXUpperRange.format(format, Locale.getDefault()), 0.5f * mMultiplier,
            1f, mXAxisLabel);
        canvas.drawCircle(0.5f * mMultiplier, .450f, mPointRadius, mGraphLine);
      } else { // Multiple dates.
        mIsSingleXPoint = false;
        int diff =
            Math.abs(
                mXUpperRange.numDaysFrom(DateUtils.mEpoc) - mXLowerRange
                    .numDaysFrom(DateUtils.mEpoc));
        // Spans of one to three days are padded to exactly four, so each tick step is at least one
        // day.
        if (diff < 4) {
          switch (diff) {
            case 1: // Dates are one apart, extra to each side.
              mXLowerRange = mXLowerRange.minusDays(2);
              mXUpperRange = mXUpperRange.plusDays(1);
              break;
            case 2: // Dates are two apart, extra to each side.
              mXLowerRange = mXLowerRange.minusDays(1);
              mXUpperRange = mXUpperRange.plusDays(1);
              break;
            case 3: // Dates are three apart, extra day before.
              mXLowerRange = mXLowerRange.minusDays(1);
              break;
          }
        }
        // Moves the lower bound back until the span is a multiple of four while the upper bound
        // stays fixed, e.g. a 10-day span becomes 12 with a 3-day step.
        mXLowerRange = findXFloor(mXUpperRange, mXLowerRange);
        mXStepAmount =
            Math.abs(mXUpperRange.numDaysFrom(DateUtils.mEpoc) - mXLowerRange
                .numDaysFrom(DateUtils.mEpoc)) / 4;
        mXTick1 = mXLowerRange;
        mXTick2 = mXTick1.plusDays(mXStepAmount);
        mXTick3 = mXTick2.plusDays(mXStepAmount);
        mXTick4 = mXTick3.plusDays(mXStepAmount);
        // This equals mXTick1 plus four steps, because the span is divisible by four.
        mXTick5 = mXUpperRange;
        canvas.drawText(
            mXTick1.format(format, Locale.getDefault()), mXLabel1, 1f, mXAxisLabel);
        canvas.drawText(
            mXTick2.format(format, Locale.getDefault()), mXLabel2, 1f, mXAxisLabel);
        canvas.drawText(
            mXTick3.format(format, Locale.getDefault()), mXLabel3, 1f, mXAxisLabel);
        canvas.drawText(
            mXTick4.format(format, Locale.getDefault()), mXLabel4, 1f, mXAxisLabel);
        canvas.drawText(
            mXTick5.format(format, Locale.getDefault()), mXLabel5, 1f, mXAxisLabel);
      }
    }

    /* Plot points. */
    ArrayList<float[]> plotPoints;
    // Depends on the x block above having set mIsSingleXPoint for the current data.
    if (!mIsSingleXPoint
        && !mXLowerRange.isSameDayAs(DateUtils.mEpoc)
        && !mXUpperRange.isSameDayAs(DateUtils.mEpoc)) {
      plotPoints = new ArrayList<float[]>();
      // Each query covers one tick interval, given as day counts from mEpoc, and yields an array
      // read as day then price, or null when there is no point.
      int[] dataPoint1 =
          mDbHelper
              .fetchPricePerGallon(DateUtils.mEpoc.numDaysFrom(mXTick1), DateUtils.mEpoc
                  .numDaysFrom(mXTick2));
      int[] dataPoint2 =
          mDbHelper
              .fetchPricePerGallon(DateUtils.mEpoc.numDaysFrom(mXTick2), DateUtils.mEpoc
                  .numDaysFrom(mXTick3));
      int[] dataPoint3 =
          mDbHelper
              .fetchPricePerGallon(DateUtils.mEpoc.numDaysFrom(mXTick3), DateUtils.mEpoc
                  .numDaysFrom(mXTick4));
      int[] dataPoint4 =
          mDbHelper
              .fetchPricePerGallon(DateUtils.mEpoc.numDaysFrom(mXTick4), DateUtils.mEpoc
                  .numDaysFrom(mXTick5));
      // The fifth bucket extends one step past the last tick and maps onto the space between
      // mXLabel5 and the right edge.
      int[] dataPoint5 =
          mDbHelper
              .fetchPricePerGallon(DateUtils.mEpoc.numDaysFrom(mXTick5), DateUtils.mEpoc
                  .numDaysFrom(mXTick5) + mXStepAmount);
      float[] plotPoint;
      plotPoint = calculatePlotPoint(dataPoint1, mXTick1, mXTick2, mXLabel1, mXLabel2);
      if (plotPoint != null) {
        plotPoints.add(plotPoint);
      }
      plotPoint = calculatePlotPoint(dataPoint2, mXTick2, mXTick3, mXLabel2, mXLabel3);
      if (plotPoint != null) {
        plotPoints.add(plotPoint);
      }
      plotPoint = calculatePlotPoint(dataPoint3, mXTick3, mXTick4, mXLabel3, mXLabel4);
      if (plotPoint != null) {
        plotPoints.add(plotPoint);
      }
      plotPoint = calculatePlotPoint(dataPoint4, mXTick4, mXTick5, mXLabel4, mXLabel5);
      if (plotPoint != null) {
        plotPoints.add(plotPoint);
      }
      plotPoint =
          calculatePlotPoint(
              dataPoint5, mXTick5, mXTick5.plusDays(mXStepAmount), mXLabel5, mXRightEdge);
      if (plotPoint != null) {
        plotPoints.add(plotPoint);
      }

      // Points are joined in bucket order; empty buckets are left out, so a line bridges straight
      // across them.
      for (int i = 0; i < plotPoints.size(); i++) {
        float[] currentPlotPoint = plotPoints.get(i);
        canvas.drawCircle(currentPlotPoint[0], currentPlotPoint[1], mPointRadius, mGraphLine);
        if (i - 1 >= 0) {
          float[] previousPlotPoint = plotPoints.get(i - 1);
          canvas.drawLine(previousPlotPoint[0], previousPlotPoint[1], currentPlotPoint[0],
              currentPlotPoint[1], mGraphLine);
        }
      }
    }
  }

  /**
   * Returns x and y in height units for one fetched point, or null when the bucket had none;
   * dataPoint[0] is the day count and dataPoint[1] is the price.
   */
  private float[] calculatePlotPoint(int[] dataPoint, DateTime tick1, DateTime tick2, float label1,
                                     float label2) {
    float[] plotPoint = null;
    if (dataPoint != null) {
      float x = scaleXNumber(tick1, tick2, label1, label2, dataPoint[0]).floatValue();
      float y;
      // With a single price the span is zero, so the fixed 0.450 replaces scaling.
      if (mIsSingleYPoint) {
        y = 0.450f;
      } else {
        y = scaleYNumber(new BigDecimal(dataPoint[1]), mYUpperRange, mYLowerRange).floatValue();
      }
      plotPoint = new float[]{x, y};
    }
    return plotPoint;
  }

  /**
   * Scales timestamp to horizontal position on graph.
   *
   * @param minDay The earliest-in-time date on the scale.
   * @param maxDay The latest-in-time date on this scale.
   * @param label1 Position label1 represents on the scale.
   * @param label2 Position label2 represents in the scale.
   * @param days   A date to scale.
   * @return A BigDecimal position of days on the graph.
   */
  private BigDecimal scaleXNumber(DateTime minDay, DateTime maxDay, float label1, float label2,
                                  int days) {
    BigDecimal decimal;
    // A point on the bucket's first day maps straight to label1.
    if (days == DateUtils.mEpoc.numDaysFrom(minDay)) {
      decimal = new BigDecimal(label1);
    } else {
      BigDecimal numToScale = new BigDecimal(days);
      BigDecimal oldRange = new BigDecimal(Math.abs(maxDay.numDaysFrom(minDay)));
      BigDecimal oldMin = new BigDecimal(DateUtils.mEpoc.numDaysFrom(minDay));
      BigDecimal newMin = new BigDecimal(label1);
      BigDecimal newMax = new BigDecimal(label2);
      // Label distance per day, kept to ten decimals; with minDay at day 100, maxDay at day 103
      // and labels 0.27 and 0.68, the value is 0.41 / 3, so day 102 lands near 0.27 + 2 × 0.1367 =
      // 0.543.
      BigDecimal multiplier = newMax.subtract(newMin).divide(oldRange, 10, RoundingMode.HALF_EVEN);
      decimal = numToScale.subtract(oldMin).multiply(multiplier).add(newMin);
    }
    return decimal;
  }

  /**
   * Maps prices linearly, sending min to y 0.9 (the x axis) and max to y 0.1 (the top grid line);
   * min 300, max 304 and input 302 give 1 - (2 × 0.2 + 0.1) = 0.5, and max must exceed min or the
   * divide throws.
   */
  private BigDecimal scaleYNumber(BigDecimal input, BigDecimal max, BigDecimal min) {
    BigDecimal multiplier =
        new BigDecimal(0.8).divide(max.subtract(min), 10, RoundingMode.HALF_EVEN);
    // 1 - ((x - min) * multiplier + 0.1)
    return new BigDecimal(1).subtract(
        input.subtract(min).multiply(multiplier).add(new BigDecimal(0.10)));
  }

  /**
   * Counts up one unit at a time until the distance to mYLowerRange is divisible by four, which
   * takes at most three steps.
   */
  private BigDecimal findYCeil(BigDecimal input) {
    BigDecimal ceil = input;
    while (ceil.subtract(mYLowerRange).divideAndRemainder(FOUR)[1].compareTo(ZERO) != 0) {
      ceil = ceil.add(new BigDecimal(1));
    }
    return ceil;
  }

  /**
   * Steps back one day at a time until the span to upper, measured as upper minus floor, is
   * divisible by four, which takes at most three steps.
   */
  private DateTime findXFloor(DateTime upper, DateTime lower) {
    DateTime floor = lower;
    while (floor.numDaysFrom(upper) % 4 != 0) {
      floor = floor.minusDays(1);
    }
    return floor;
  }
}
