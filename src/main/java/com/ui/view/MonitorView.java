package com.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class MonitorView extends View{

	public MonitorView(Context context) {
		super(context);

		Log.d(TAG, "Speedometer(Context) called");
		initDrawingTools();
	}
	public MonitorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Log.d(TAG, "MonitorView(Context, AttributeSet) called");
		initDrawingTools();
	}
	
	/**
	 * Initialize the drawing tools, instances, and member variables.
	 */
	private void initDrawingTools() {
		// Text
		textRSSIPaint = new Paint();
		textRSSIPaint.setColor(Color.RED);
		textRSSIPaint.setTextSize(55f);
		textTimePaint = new Paint();
		textTimePaint.setColor(Color.BLACK);
		textTimePaint.setTextSize(20f);
		textBatPaint = new Paint();
		textBatPaint.setColor(Color.BLACK);
		textBatPaint.setTextSize(55f);
		

		onTempPaint = new Paint();
		onTempPaint.setStyle(Paint.Style.STROKE);
		onTempPaint.setColor(ON_TEMP_COLOR);
		onTempPaint.setStrokeWidth(35f);

		// Set shadow to the brush this color and this radius.
		onTempPaint.setShadowLayer(5f, 0, 0, ON_TEMP_COLOR);
		onTempPaint.setAntiAlias(true);

		// Copying onTempPaint keeps its 35 px stroke width and anti-aliasing. The shadow is
		// cleared so the unlit arc has no glow.
		offTempPaint = new Paint(onTempPaint);
		offTempPaint.setColor(OFF_TEMP_COLOR);
		offTempPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		offTempPaint.setShadowLayer(0f, 0, 0, OFF_TEMP_COLOR);
		
		// Each paint here is copied from the previous one, so settings made before a copy carry
		// into the later paints.
		scaleTempPaint = new Paint(offTempPaint);
		scaleTempPaint.setStrokeWidth(2f);
		scaleTempPaint.setTextSize(SCALE_TEMP_SIZE);
		scaleTempPaint.setShadowLayer(5f, 0, 0, Color.RED);
		scaleTempPaint.setColor(SCALE_TEMP_COLOR);
		
		textTempPaint = new Paint(scaleTempPaint);
		textTempPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textTempPaint.setShadowLayer(3f, 0, 0, Color.WHITE);
		textTempPaint.setTextSize(65f);
		textTempPaint.setTypeface(Typeface.SANS_SERIF);
		textTempPaint.setColor(Color.BLACK);

		onTempPath = new Path();
		offTempPath = new Path();
		
		onHumiPaint = new Paint();
		onHumiPaint.setStyle(Paint.Style.STROKE);
		onHumiPaint.setColor(ON_HUMI_COLOR);
		onHumiPaint.setStrokeWidth(35f);

		// Set shadow to the brush this color and this radius.
		onHumiPaint.setShadowLayer(5f, 0, 0, ON_HUMI_COLOR);
		onHumiPaint.setAntiAlias(true);

		offHumiPaint = new Paint(onHumiPaint);
		offHumiPaint.setColor(OFF_HUMI_COLOR);
		offHumiPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		offHumiPaint.setShadowLayer(0f, 0, 0, OFF_HUMI_COLOR);
		
		scaleHumiPaint = new Paint(offHumiPaint);
		scaleHumiPaint.setStrokeWidth(2f);
		scaleHumiPaint.setTextSize(SCALE_HUMI_SIZE);
		scaleHumiPaint.setShadowLayer(5f, 0, 0, Color.RED);
		scaleHumiPaint.setColor(SCALE_HUMI_COLOR);
		
		textHumiPaint = new Paint(scaleHumiPaint);
		textHumiPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textHumiPaint.setShadowLayer(3f, 0, 0, Color.WHITE);
		textHumiPaint.setTextSize(65f);
		textHumiPaint.setTypeface(Typeface.SANS_SERIF);
		textHumiPaint.setColor(Color.BLACK);

		onHumiPath = new Path();
		offHumiPath = new Path();
	}
	/**
	 * Clamping to 0..DEFAULT_MAX_TEMP keeps the lit arc within -180..0 degrees and keeps g in
	 * drawScale inside 0..255.
	 */
	public void setCurrentTemp(int temp){
		if (temp > DEFAULT_MAX_TEMP) {
			mCurrentTemp = DEFAULT_MAX_TEMP;
		} 
		else if (temp<0) {
			mCurrentTemp = 0;
		}
		else {
			mCurrentTemp = temp;
		}
	}
	/**
	 * The clamp to 0..DEFAULT_MAX_HUMI serves the same purpose for the humidity arc and its
	 * colour.
	 */
	public void setCurrentHumi(int humi){
		if (humi > DEFAULT_MAX_HUMI) {
			mCurrentHumi = DEFAULT_MAX_HUMI;
		} 
		else if (humi<0) {
			mCurrentHumi = 0;
		}
		else {
			mCurrentHumi = humi;
		}
	}
	/**
	 * temp is parsed and applied before humi. If humi is not a decimal integer, the new
	 * temperature is kept, the other fields stay unchanged and no redraw is requested.
	 */
	public void setMonitorView(String temp, String humi, String rssi, String bat, String time){
		setCurrentTemp(Integer.parseInt(temp));
		setCurrentHumi(Integer.parseInt(humi));
		strRSSI = rssi;
		strBat = bat;
		strUpdateTime = time;
		invalidate();
	}

	/**
	 * Notification that the size of this View has changed.
	 */
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		Log.d(TAG, "Size changed to " + xNew + "x" + yNew);

		// Deal with a possible change to the width or hight.
		if (xNew > yNew) { // Landscape orientation
			// The radius is a quarter of the shorter side, so 600x1000 gives 150. This relies on
			// the centres set in onMeasure, which runs before onSizeChanged.
			radiusTemp = (yNew / 2) / 2;
		} else { // Portrait orientation
			radiusTemp = (xNew / 2) / 2;
		}
		ovalTemp.set(centerTempX - radiusTemp, // Left
				 centerTempY - radiusTemp, // Top
				 centerTempX + radiusTemp, // Right
				 centerTempY + radiusTemp); // Bottom
		
		if (xNew > yNew) { // Landscape orientation
			radiusHumi = (yNew / 2) / 2;
		} else { // Portrait orientation
			radiusHumi = (xNew / 2) / 2;
		}
		ovalHumi.set(centerHumiX - radiusHumi, // Left
				 centerHumiY - radiusHumi, // Top
				 centerHumiX + radiusHumi, // Right
				 centerHumiY + radiusHumi); // Bottom
	}

	/**
	 * Notification to determine the size of this View.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the width measurement
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);

		// Get the height measurement
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		widthSize = chooseDimension(widthMode, widthSize);
		heightSize = chooseDimension(heightMode, heightSize);

		// Pick a size that fits in this view.
		int chosenDimension = Math.min(widthSize, heightSize);

		// Calc. the origin of the canvas.
		centerTempX = chosenDimension / 2;
		centerTempY = chosenDimension / 2;

		centerHumiX = (int) centerTempX;
		centerHumiY = (int) (centerTempY + centerTempX);

		setMeasuredDimension(widthSize, heightSize);
		mWidth = widthSize;
		mHeight = heightSize;
	}

	/**
	 * Pick a size that fits in this view.
	 * 
	 * @param mode
	 *            Constraints on size.
	 * @param size
	 *            Number of pixels.
	 * @return The measured size.
	 */
	private int chooseDimension(int mode, int size) {
		// AT_MOST is treated like EXACTLY, so the view takes all of the space it is offered.
		if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
			return size;
		} else { // (mode == MeasureSpec.UNSPECIFIED)
			return getPreferredSize();
		}
	}

	// In case there is no size specified
	private int getPreferredSize() {
		// This is used only when the parent leaves a dimension unspecified.
		return 300;
	}
	/**
	 * Draw this view.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		drawScaleBackground(canvas);
		drawScale(canvas);
		drawLegend(canvas);
		drawText(canvas);
	}

	/**
	 * Draw the unlit scale background of both arcs.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 */
	private void drawScaleBackground(Canvas canvas) {
		Log.d(TAG, "drawScaleBackground");
		

		offTempPath.reset();
		// Android angles run clockwise from 3 o'clock, so -180..0 is the upper half. Each 3-degree
		// segment in a 5-degree step leaves a 2-degree gap.
		for (int angle = -180; angle < 0; angle += 5) {
			offTempPath.addArc(ovalTemp, angle, 3);
		}
		
		canvas.drawPath(offTempPath, offTempPaint);
		
		offHumiPath.reset();
		// Humidity uses 1-degree segments every 2 degrees, which gives finer ticks than
		// temperature.
		for (int angle = -180; angle < 0; angle += 2) {
			offHumiPath.addArc(ovalHumi, angle, 1);
		}
		
		canvas.drawPath(offHumiPath, offHumiPaint);
		

	}

	/**
	 * Draw the lit part of both arcs up to the current values.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 */
	private void drawScale(Canvas canvas) {
		// Temperature and Humidity arc
		onTempPath.reset();
		// The end angle uses integer math. For temp 35, 35*180/40 = 157, so the end is -23 and
		// segments start at -180, -175 ... -25. A value of 0 draws no lit segment.
		for (int angle = -180; angle < ((mCurrentTemp * 180 / DEFAULT_MAX_TEMP) - 180); angle += 5) {
			onTempPath.addArc(ovalTemp, angle, 3);
		}
		if (mCurrentTemp < mAlarmTemp) {
			this.onTempPaint.setARGB(0xff, 0x00, 0xff, 0x00);
		} else {
			int r = 0xff;	
			// The division is integer and happens before the multiply: -255/(40-30) is -25, so g
			// runs from 255 at 30 down to 5 at 40, fading yellow toward red. mAlarmTemp must stay
			// below DEFAULT_MAX_TEMP or the divisor is zero or negative.
			int g = -255/(DEFAULT_MAX_TEMP-mAlarmTemp) * (mCurrentTemp-mAlarmTemp) + 255;
			int b = 0x00;
			this.onTempPaint.setARGB(0xff, r, g, b);
		}

		canvas.drawPath(onTempPath, onTempPaint);	
		
		onHumiPath.reset();
		for (int angle = -180; angle < ((mCurrentHumi * 180 / DEFAULT_MAX_HUMI) - 180); angle += 2) {
			onHumiPath.addArc(ovalHumi, angle, 1);
		}
		if (mCurrentHumi < mAlarmHumi) {
			this.onHumiPaint.setARGB(0xff, 0x00, 0xbf, 0xff);
		} else {
			int r = 0xff;	
			// Here -255/(100-60) truncates to -6, so g goes from 255 at 60 down to 15 at 100.
			int g = -255/(DEFAULT_MAX_HUMI-mAlarmHumi) * (mCurrentHumi-mAlarmHumi) + 255;
			int b = 0x00;
			this.onHumiPaint.setARGB(0xff, r, g, b);
		}

		canvas.drawPath(onHumiPath, onHumiPaint);
		

	}

	/**
	 * Draw the scale numbers around the temperature and humidity arcs.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 */
	private void drawLegend(Canvas canvas) {
		double arcDistance = 0;

		// DRAW THE SCALE LEGEND.
		// Save the canvas's current state.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		// Rotating 180 degrees about the centre moves the circle's start point from the right side
		// to the left. Text then runs clockwise over the top, matching the arc that runs from -180
		// to 0.
		canvas.rotate(-180, centerTempX, centerTempY);		
		// Calc. arcDistance.
		arcDistance = Math.PI * radiusTemp;
		Path path = new Path();
		float increment = 5f;	
		float scale_temp_y_pos = -20;// drop below the arc
		float TempPosition = 0;
		// The loop stops below the maximum, so the last label is 35 for temperature and 90 for
		// humidity.
		for (float scaleValue = 0; scaleValue < DEFAULT_MAX_TEMP; scaleValue = scaleValue + increment) {
	
			TempPosition = (float) (arcDistance * scaleValue / (float) DEFAULT_MAX_TEMP);
			// Draw the scale number at this position.
			path.addCircle(centerTempX,centerTempY, radiusTemp, Path.Direction.CW);
			canvas.drawTextOnPath(String.format("%d", (int)scaleValue), path,
					TempPosition, scale_temp_y_pos, scaleTempPaint);
		}
		// Restore the canvas's original orientation.
		canvas.restore();
	
		// HUMI
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.rotate(-180, centerHumiX, centerHumiY);
		arcDistance = Math.PI * radiusHumi;
		Path path1 = new Path();
		float increment1 = 10f;	
		float scale_humi_y_pos = -20;// drop below the arc
		float HumiPosition = 0;
		for (float scaleValue = 0; scaleValue < DEFAULT_MAX_HUMI; scaleValue = scaleValue + increment1) {
			HumiPosition = (float) (arcDistance * scaleValue / (float) DEFAULT_MAX_HUMI);
			// Draw the scale number at this position.
			path1.addCircle(centerHumiX,centerHumiY, radiusHumi, Path.Direction.CW);
			canvas.drawTextOnPath(String.format("%d", (int)scaleValue), path1,
					HumiPosition, scale_humi_y_pos, scaleHumiPaint);
		}
		// Restore the canvas's original orientation.
		canvas.restore();
	}

	/**
	 * Draw the readings, signal state, update time and battery text.
	 * 
	 * @param canvas
	 *            Canvas to draw on.
	 */
	private void drawText(Canvas canvas) {
		// 绘制温度
		Path pathTemp = new Path();

		String StrTemp = String.format("温度 %d℃", mCurrentTemp);

		float textWidthTemp = 0;
		float[] widthsTemp = new float[StrTemp.length()];

		// The summed glyph widths give the path exactly the text's length, centring the text on
		// the arc's centre.
		textTempPaint.getTextWidths(StrTemp, widthsTemp);
		for (double w : widthsTemp) {
			textWidthTemp += w;
		}
		Log.d(TAG, "advance: " + textWidthTemp);

		pathTemp.moveTo(centerTempX - (textWidthTemp / 2),centerTempY);
		pathTemp.lineTo(centerTempX + (textWidthTemp / 2), centerTempY);
		
		canvas.drawTextOnPath(StrTemp, pathTemp,0 , 0, textTempPaint);
		
		// 绘制湿度
		Path pathHumi = new Path();

		String StrHumi = String.format("湿度 %d",mCurrentHumi);
		// The percent sign is appended after formatting because a lone % inside the format string
		// would be read as a conversion.
		StrHumi = StrHumi + "%";

		float textWidthHumi = 0;
		float[] widthsHumi = new float[StrHumi.length()];

		textHumiPaint.getTextWidths(StrHumi, widthsHumi);
		for (double w : widthsHumi) {
			textWidthHumi += w;
		}
		Log.d(TAG, "advance: " + textWidthHumi);

		pathHumi.moveTo(centerHumiX - (textWidthHumi / 2),centerHumiY);
		pathHumi.lineTo(centerHumiX + (textWidthHumi / 2), centerHumiY);
		

		canvas.drawTextOnPath(StrHumi, pathHumi, 0 , 0, textHumiPaint);
		
		//绘制RSSI
		Path textRSSIPath = new Path();
		float textRSSIy = 60; 
		final float XPOSITION = 10;
		String strRSSIShow = null;
        
		if (this.strRSSI.equals("连接断开")) {
			strRSSIShow = this.strRSSI;
			textRSSIPaint.setColor(Color.RED);
		} else if (this.strRSSI.equals("认证失败")) {
			strRSSIShow = this.strRSSI;
			textRSSIPaint.setColor(Color.RED);
		} else if (this.strRSSI.equals("正在读取")){
			strRSSIShow = this.strRSSI;
			textRSSIPaint.setColor(Color.BLACK);
		} else if (this.strRSSI.equals("未连接")) {
			strRSSIShow = this.strRSSI;
			textRSSIPaint.setColor(Color.RED);
		} else {
			// Any text other than the four status strings must be a decimal integer, or this
			// throws. Above -93 is good, -97..-93 is fair, and -98 or lower is poor.
			int iRSSI = Integer.valueOf(this.strRSSI, 10);
			if (iRSSI > -93) {
				strRSSIShow = "信号良好";
			} else if (iRSSI <= -93 && iRSSI > -98) {
				strRSSIShow = "信号一般";
			} else {
				strRSSIShow ="信号差";
			}
		}
		// 根据不同显示不同颜色
		if (strRSSIShow.equals("信号良好")){
			textRSSIPaint.setColor(Color.GREEN);
		}
		else if(strRSSIShow.equals("信号一般")){
			textRSSIPaint.setColor(Color.YELLOW);
		}
		else if(strRSSIShow.equals("信号差")){
			textRSSIPaint.setColor(Color.RED);
		}

		float rCharWidth = 0;// 字符宽度
		float[] rWidths = new float[strRSSIShow.length()];

		textRSSIPaint.getTextWidths(strRSSIShow, rWidths);
		for (double w : rWidths) {
			rCharWidth += w;
		}
		
		textRSSIPath.moveTo(XPOSITION, textRSSIy);
		textRSSIPath.lineTo(XPOSITION + rCharWidth, textRSSIy);
		canvas.drawTextOnPath(strRSSIShow, textRSSIPath, 0, 0, textRSSIPaint);
		
		
		//写上更新时间
		Path textTimePath = new Path();
		String strTime = null;
		
		strTime = strUpdateTime;
		strTime = strTime + " rssi:";
		strTime = strTime + strRSSI;
		
		float textWidth_Time = 0;
		float[] widths_Time = new float[strTime.length()];
		
		textTimePaint.getTextWidths(strTime, widths_Time);
		for (double w : widths_Time){
			textWidth_Time += w;
		}
		
		// The text is right-aligned 10 px from the right and bottom edges. The path runs past the
		// edge so it is never shorter than the text.
		textTimePath.moveTo(mWidth- textWidth_Time -10, mHeight-10);
		textTimePath.lineTo(mWidth +10, mHeight-10);
		canvas.drawTextOnPath(strTime, textTimePath, 0 , 0, textTimePaint);
		
		
		//绘制电池
		Path textBatPath = new Path();
		String strBatShow;	
		
		if (strBat.equals("正在读取")){
			strBatShow = strBat;
			textBatPaint.setColor(Color.BLACK);
		}
		else if(strBat.equals("未知")){
			strBatShow = "电量未知";
			textBatPaint.setColor(Color.BLACK);
		}
		else{
			// Byte.valueOf accepts only -128..127 and throws otherwise; masking with 0xff maps
			// negatives onto 128..255, so "-56" becomes 200. 0..100 is a percentage, 101..200
			// means charging, and 201..255 is unknown.
			int iBat = Byte.valueOf(this.strBat, 10);
			iBat = iBat & 0xff;
			// The shown percentage changes only after a differing reading has been seen on 30
			// consecutive draws, and an equal reading resets the count. This is counted per
			// onDraw, not per setMonitorView, so extra redraws speed it up. The count starts at
			// 100, so the first reading is shown at once.
			if (iBat >= 0 && iBat <=100){
				if (BatUpdateTimes >= 100){//直接更新电池,并重置BatUpdateTimes
					BatUpdateTimes = 0;
					lastBat = iBat;
				}
				else if (BatUpdateTimes >= 30 && lastBat != iBat){//限制电池更新，只有计数超过30或100时才允许再次更新
					BatUpdateTimes = 0;
					lastBat = iBat;
				}
				else if (lastBat != iBat){
					BatUpdateTimes++;
				}
				else{
					BatUpdateTimes = 0;
				}
				
				strBatShow = "电量：";
				strBatShow = strBatShow + String.valueOf(lastBat);
				strBatShow = strBatShow + "%";
				
				//根据电池的量，显示不同颜色
				if (lastBat < 20){
					textBatPaint.setColor(Color.RED);
				}
				else if(lastBat >= 20 && lastBat < 30){
					textBatPaint.setColor(Color.YELLOW);
				}
				else{
					textBatPaint.setColor(Color.BLUE);
				}
				
			}
			else if (iBat > 100 && iBat <= 200){
				BatUpdateTimes = 0;
				strBatShow = "充电中";
				textBatPaint.setColor(Color.GREEN);
			}
			else {
				strBatShow = "未知";
				textBatPaint.setColor(Color.RED);
			}
		}
		
		float textWidth_Bat = 0;
		float[] widths_Bat = new float[strBatShow.length()];
		
		textBatPaint.getTextWidths(strBatShow, widths_Bat);
		for (double w : widths_Bat){
			textWidth_Bat += w;
		}
		
		textBatPath.moveTo(mWidth - textWidth_Bat -10, 60);
		textBatPath.lineTo(mWidth+10, 60);
		canvas.drawTextOnPath(strBatShow, textBatPath, 0 , 0, textBatPaint);
	}

	/** Maximum temperature on the scale. */
	private static int DEFAULT_MAX_TEMP = 40;
	/** Maximum humidity on the scale. */
	private static int DEFAULT_MAX_HUMI = 100;

	/** Current temperature shown by this view. */
	private int mCurrentTemp = 35;
	private int mCurrentHumi = 50;
	private int mAlarmTemp = 30;
	private int mAlarmHumi = 60;
	/** RSSI,包括连接状态以及RSSI数值*/
	private String strRSSI = "未连接";
	
	/** Battery power value of this view."正在读取","未知" or "***" */
	private String strBat = "未知";
	private int lastBat = 0;
	private int BatUpdateTimes = 100;
	private int BatUpdateTimesC = 10;
	
	/** Time of the last update. */
	private String strUpdateTime = "00:00:00";

	/** X-val of the temperature arc's center. */
	private float centerTempX;

	/** Y-val of the temperature arc's center. */
	private float centerTempY;

	/**X-val of the humidity arc's center*/
	private float centerHumiX;
	/**Y-val of the humidity arc's center*/
	private float centerHumiY;

	/** Radius of the arc displayed by this view. */
	private float radiusTemp;
	private float radiusHumi;

	/** Rectangle that defines the circumference of the arc. */
	final RectF ovalTemp = new RectF();
	final RectF ovalHumi = new RectF();

	/** Paths of the lit scale segments. */
	private Path onTempPath;
	private Path onHumiPath;

	/** Used to represent the off state scale. */
	private Path offTempPath;
	private Path offHumiPath;


	/** Paint for the lit scale segments. */
	private Paint onTempPaint;
	private Paint onHumiPaint;

	/** Paint for the scale text. */
	private Paint scaleTempPaint;
	private Paint scaleHumiPaint;

	/** Paint for the current value text. */
	private Paint textTempPaint;
	private Paint textHumiPaint;
	
	/** RSSI, update time and battery text. */
	private Paint textRSSIPaint;
	private Paint textTimePaint;
	private Paint textBatPaint;

	/** Paint for the unlit scale segments. */
	private Paint offTempPaint;
	private Paint offHumiPaint;



	/** Measured width and height of this view. */
	private int mWidth;
	private int mHeight;

	/** Color of the lit scale segments. */
	private int ON_TEMP_COLOR = Color.argb(255, 0, 191, 255);
	/** Color of the unlit scale segments. */
	private int OFF_TEMP_COLOR = Color.argb(255, 62, 62, 62);

	/** Color for the scale text. */
	private int SCALE_TEMP_COLOR = Color.argb(255, 62, 62, 62);;

	/** Size of the scale text. */
	private float SCALE_TEMP_SIZE = 20f;

	/** Numeric font size. */
	private float TEXT_TEMP_SIZE = 60f;

	private int ON_HUMI_COLOR = Color.argb(255, 0, 191, 255);
	/** Color of the unlit scale segments. */
	private int OFF_HUMI_COLOR = Color.argb(255, 62, 62, 62);

	/** Color for the scale text. */
	private int SCALE_HUMI_COLOR = Color.argb(255, 62, 62, 62);;

	/** Size of the scale text. */
	private float SCALE_HUMI_SIZE = 20f;

	/** Numeric font size. */
	private float TEXT_HUMI_SIZE = 60f;
	
	// Debugging constant.
	private static final String TAG = MonitorView.class.getSimpleName();
}
