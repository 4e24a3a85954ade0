/*
 * Draws one or more lines of text itself on a Canvas, with alignment, optional shrink-to-fit and
 * line spacing. Defaults and XML attributes go through setters, which push values into one shared
 * Paint and mark the view dirty so it is laid out and drawn again. onMeasure sizes the view to the
 * widest line and the stack of lines. While dirty, onDraw shrinks the text if asked, computes each
 * line's x and baseline y, and caches them before drawing.
 */
package jp.garririx.AtCalculator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import app.storage.DecimalUtils;

public class LcBtn extends View{

	private static Typeface[] FONTS = {
		Typeface.DEFAULT,
		Typeface.SANS_SERIF,
		Typeface.SERIF,
		Typeface.MONOSPACE,		
	};
	/**
	 * Indexed by textStyle (Typeface.NORMAL 0, BOLD 1, ITALIC 2, BOLD_ITALIC 3): the bold styles
	 * get fake bold and the italic ones the skew below.
	 */
	private static boolean[] BOLD_FLAGS = {
		false,
		true,
		false,
		true,
	};
// Italicはスキュー値で疑似的に表現する
	private static float[] SKEW_X = {
		0, 0,
		-0.25f, -0.25f
	};
	// フォントサイズ
	private float textSize = 10.0f;
	// 文字色
	private int textColor = 0xFF000000;
	// スタイル
	private int textStyle = Typeface.NORMAL;
	// 書体
	private Typeface typeface = Typeface.DEFAULT;
	// 領域に収まるように文字を縮小するか
	private boolean shrink = false;
	// 描画フラグ
	private int paintFlags = 0;
	// 実際に文字列を描画するときに、描画位置を算出するために使用する
	// Paintインスタンス
	private Paint paint = new Paint();
	// 再描画フラグ
	private boolean dirty = true;
	// 位置
	private int[] xPositions;
	private int[] yPositions;

	public LcBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.readAttributes(context, attrs);		
	}

	/**
	 * Flags in paintFlags are ORed onto the paint's current ones, so this step never clears a
	 * flag; textStyle must be 0 to 3, e.g. 3 gives fake bold with a -0.25 skew.
	 */
	private void applyPaintStyle() {
		this.paint.setFlags(this.paint.getFlags() | this.paintFlags);
		this.paint.setAntiAlias(true);
		this.paint.setFakeBoldText(LcBtn.BOLD_FLAGS[this.textStyle]);
		this.paint.setTextSkewX(LcBtn.SKEW_X[this.textStyle]);
	}

	private float spacingMult = 1.2f;
	private float spacingAdd = 0.0f;
	/**
	 * With a positive multiplier, turns it into extra pixels per line, e.g. a font box (bottom -
	 * top) of 50 and a multiplier of 1.2 give spacingAdd 10. With 0, the set spacingAdd is left as
	 * is, and a multiplier between 0 and 1 gives a negative gap.
	 */
	private void updateSpacing(Paint.FontMetrics fontMetrics) {
		if( 0 < this.spacingMult )
			this.spacingAdd
				= (fontMetrics.bottom - fontMetrics.top) * (spacingMult - 1);
	}

	/**
	 * Bits 0-1 set horizontal placement (1 left, 2 right, else centre), bits 2-3 set vertical
	 * placement (4 top, 8 bottom, else centre), and 0x10 lines all rows up on the widest one; e.g.
	 * 0x16 is right, top, justified.
	 */
	private int align = 0;
	/**
	 * Defaults go in through the setters first, so anything absent from the XML still has a value.
	 * getIndex yields a position in StyleableIds.IDS, so each case number must match that array's
	 * order.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {

		TypedArray styleSheet
			= context.obtainStyledAttributes(attrs,StyleableIds.IDS);

		// Set default values
		setText("LcBtn");
		setTextColor(0xFF000000);
		setTextSize(100.0f);
		setTextStyle(Typeface.NORMAL);
		setFontFamily("normal");
		setTypeface(Typeface.NORMAL);
		setAlign(0);
		setShrink(false);
		// Order matters: setSpacingAdd zeroes the multiplier, so after these two calls both
		// spacing values are 0 unless an attribute sets one.
		setSpacingMult(1.05f);
		setSpacingAdd(0.0f);
	
		// getIndex は StyleableIds.IDS 内の位置を返す
		int nAttr = styleSheet.getIndexCount();
		for( int i=0; i<nAttr; i++ ) {
			int currentAttr = styleSheet.getIndex(i);
			switch( currentAttr ) {
			case 8: // align
				setAlign(styleSheet.getInt(currentAttr,0));
				break;
			case 7: // fontFamily
				setFontFamily(styleSheet.getString(currentAttr));
				break;
			case 9: // shrink
				setShrink(styleSheet.getBoolean(currentAttr,false));
				break;
			case 4: // text
				setText(styleSheet.getString(currentAttr));
				break;
			case 3: // textColor
				setTextColor(styleSheet.getColor(currentAttr,this.textColor));
				break;
			case 1: // typeface
				setTypeface(styleSheet.getInt(currentAttr,0));
				break;
			case 2: // textStyle
				setTextStyle(styleSheet.getInt(currentAttr,this.textStyle));
				break;
			case 0: // textSize
		 setTextSize(styleSheet.getDimension(currentAttr,this.textSize));
				break;
				
			case 5: // lineSpacingExtra
			// These two setters zero each other, so when both attributes are present the one
			// applied last wins.
			setSpacingAdd(styleSheet.getDimension(currentAttr,this.spacingAdd));
				break;
			case 6: // lineSpacingMultiplier
			setSpacingMult(styleSheet.getFloat(currentAttr,this.spacingMult));
				break;
			default:
				break;
			}
		}
		styleSheet.recycle();
	}

	/**
	 * dirty makes the next onDraw recompute positions; requestLayout is needed because text, size
	 * or spacing can change the measured size.
	 */
	private void markDirty() {
		this.dirty = true;
		this.invalidate();
		this.requestLayout();
	}

	/**
	 * Starting from the configured textSize, lowers the size one pixel at a time until the first
	 * line's full box, plus one line step per extra line, fits the height and the widest line fits
	 * the width. It never goes below 10 dp (30 px at density 3). The result goes to the drawing
	 * paint only, so textSize keeps the configured value.
	 */
	private void fitTextSize(float width,float height) {
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		float textSize
			= LcBtn.this.textSize;
	final float MINIMUM_TEXT_SIZE=10.0f * metrics.density;

		if( null == this.lines || 0 == this.lines.length || textSize < MINIMUM_TEXT_SIZE )
		return;

		Paint fontMeasurement = new Paint(this.paint);

		int longestline = 0;
		fontMeasurement.setTextSize(textSize);
		Paint.FontMetrics fm = fontMeasurement.getFontMetrics();

		// The widest line is picked once, at the starting size, with ties going to the later line,
		// and it is reused for every smaller size.
		for( int i=1; i<this.lines.length; i++)
		if( fontMeasurement.measureText(this.lines[longestline])
		<= fontMeasurement.measureText(this.lines[i]) )
		longestline = i;

		int interval = this.lines.length - 1;

		while( fm.bottom - fm.top
			+ (this.spacingAdd + fm.descent - fm.ascent)*interval > height ||
			fontMeasurement.measureText(this.lines[longestline]) > width ) {

		textSize-=1.0f;
		if( textSize < MINIMUM_TEXT_SIZE )
			break;
		fontMeasurement.setTextSize(textSize);
		fm=fontMeasurement.getFontMetrics();
		}
	// The loop can stop one step under the minimum, so the size is raised back to it.
	if( textSize < MINIMUM_TEXT_SIZE )
	textSize=MINIMUM_TEXT_SIZE;

		this.paint.setTextSize(textSize);

	}

	// xPositions[]...行ごとのx位置
	// yPositions[]...行ごとのy位置
	@Override
	protected void onDraw(Canvas canvas) {
		if( this.dirty ) {
			float width = getWidth() - getPaddingLeft() - getPaddingRight();
			float height = getHeight() - getPaddingTop() - getPaddingBottom();

			// ペンの準備
			applyPaintStyle();

			// 縮小モード
			if( this.shrink )
			// 描画後の文字サイズをペン準備後に更新する
			fitTextSize(width,height);

			// 基本値の取得
			int interval = getLineGapCount();

			// 描画位置の設定
			float longestLineWidth
				= this.paint.measureText(this.lines[0]);
			int longestLine = 0;
			for( int i=1; i<this.lines.length; i++ )
			if( longestLineWidth < this.paint.measureText(this.lines[i]) ) {
				longestLine = i;
				longestLineWidth = this.paint.measureText(this.lines[i]);
			}

			// 最長行の幅を取得
			Paint.FontMetrics fm = this.paint.getFontMetrics();
			longestLineWidth = this.paint.measureText(this.lines[longestLine]);
			float bottom = fm.bottom, top = fm.top;

			// line spacingの更新
			updateSpacing(fm);

			// アライン値の設定
			int horizontalAlign = this.align & 0x03;
			int verticalAlign = this.align & 0x0c;
			// 全行を最長行の幅で配置する
		boolean justify
		=  (this.align & 0x10) == 0x10;

			// x offset
			int spareHeight;
			xPositions = new int[this.lines.length];
			// Centred lines use integer halves of the spare width, e.g. content width 200 and line
			// width 80 give x = paddingLeft + 60. With justify, every line takes the widest line's
			// x, so the lines start at one common x.
			switch( horizontalAlign ) {
			case 1: // 左寄せ
				for( int i=0; i<this.lines.length; i++ ) 
				xPositions[i] = getPaddingLeft();
		break;
		case 2: // 右寄せ
			if( ! justify ) {
			for( int i=0; i<this.lines.length; i++ ) {
				float lineWidth = this.paint.measureText(this.lines[i]);
				xPositions[i] = getPaddingLeft() + (int) (width - lineWidth);
			}
			} else {
			for( int i=0; i<this.lines.length; i++ )
				xPositions[i]=getPaddingLeft() + (int) (width-longestLineWidth);
			}
			break;
		default: // 中央
		if( ! justify ) {
			for( int i=0; i<this.lines.length; i++ ) {
		float lineWidth = this.paint.measureText(this.lines[i]);
			xPositions[i] = getPaddingLeft() + (int) (width - lineWidth)/2;
			}
		} else {
			for( int i=0; i<this.lines.length; i++ ) 
				xPositions[i]=getPaddingLeft() + (int) (width-longestLineWidth)/2;
		}
				break;
			}

			// y offset
			yPositions = new int[this.lines.length];
			// Baseline-to-baseline step; ascent is negative, so descent - ascent is the font's
			// line height.
			int lineHeight = (int) (this.spacingAdd + fm.descent - fm.ascent);
		// Space left after the stack; it is negative when the text overflows, which moves a bottom
		// or centred block upward. E.g. height 100, box 40 and one gap of 36 leave 24, so a
		// centred first baseline is paddingTop - top + 12.
		spareHeight = (int) (height - ( (fm.bottom - fm.top) + interval*lineHeight));

			switch( verticalAlign ) {
			case 4: // 上寄せ
				yPositions[0]
				= getPaddingTop() - (int) fm.top;
				break;
			case 8: // 下寄せ
				yPositions[0]
		= getPaddingTop() - (int) fm.top
		+ spareHeight;
		break;
			default: // 中央
				yPositions[0]
				= getPaddingTop() - (int) fm.top
		+ spareHeight / 2;
				break;
			}
		for( int i=1; i<this.lines.length; i++ )
			yPositions[i] = yPositions[i-1] + lineHeight;
		this.dirty = false;
		}
		for( int i=0; i<this.lines.length; i++ ) {
			canvas.drawText(
				this.lines[i],
				xPositions[i],
				yPositions[i],
				this.paint);
		}
		invalidate();
	}

	/**
	 * Replaces null lines with one empty line, so callers can read lines[0]; returns the number of
	 * gaps, e.g. 3 lines give 2 and 1 line gives 0.
	 */
	private int getLineGapCount() {
		if( null == this.lines )
			this.lines = new String[]{""};

		return this.lines.length >= 2 ? this.lines.length - 1 : 0;
	}

	/**
	 * Wants the widest line and the stack height, plus padding, at the paint's current size, which
	 * may be a size shrunk on an earlier draw. EXACTLY takes the parent's size, AT_MOST caps at
	 * it, and UNSPECIFIED keeps the wanted size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int interval = getLineGapCount();
		Paint.FontMetrics fm = this.paint.getFontMetrics();

		// line spacingの更新
		updateSpacing(fm);

		// The width is that of the longest line.
		float textWidth = 0.0f;
		for( String line : this.lines )
			textWidth = Math.max(textWidth, this.paint.measureText(line));
		int w = getPaddingLeft() + getPaddingRight()
			+ (int) textWidth;
		int h = getPaddingTop() + getPaddingBottom()
			+ (int) ( fm.bottom - fm.top + (this.spacingAdd + fm.descent - fm.ascent)*interval );

		int wMode = MeasureSpec.getMode(widthMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);

		int hMode = MeasureSpec.getMode(heightMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		switch( wMode ) {
		case MeasureSpec.EXACTLY:
			w = wSize;
			break;
		case MeasureSpec.AT_MOST:
			w = Math.min(w,wSize);
			break;
		case MeasureSpec.UNSPECIFIED:
			break;
		}

		switch( hMode ) {
		case MeasureSpec.EXACTLY:
			h = hSize;
			break;
		case MeasureSpec.AT_MOST:
			h = Math.min(h,hSize);
			break;
		case MeasureSpec.UNSPECIFIED:
			break;
		}

		setMeasuredDimension(w,h);
		this.dirty = true;
	}



/**
    Setters, Getters
*/
	private String text;
	private String fontFamily;
	private String[] lines;	
	public void setAlign(int a) {
		this.align = a;
		markDirty();
	}

	public int getAlign() {
		return this.align;
	}

	public String getFontFamily() {
		return this.fontFamily;
	}

	public int getPaintFlags() {
		return paint.getFlags();
	}

	public boolean getShrink() {
		return this.shrink;
	}
	
	public float getSpacingAdd() {
		return this.spacingAdd;
	}

	public float getSpacingMult() {
		return this.spacingMult;
	}

	public String getText() {
		return this.text;
	}

	public int getTextColor() {
		return this.textColor;
	}

	public float getTextSize() {
		return this.textSize;
	}

	public int getTextStyle() {
		return this.textStyle;
	}

	public Typeface getTypeface() {
		return this.typeface;
	}
	
	
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
		this.typeface = Typeface.create(fontFamily,Typeface.NORMAL);
		this.paint.setTypeface(this.typeface);
		markDirty();
	}

	public void setPaintFlags(int paintFlags) {
		this.paintFlags = paintFlags;
		this.paint.setFlags(this.paintFlags);
		markDirty();
	}

	public void setShrink(boolean shrink) {
		this.shrink = shrink;
		// A text shrunk on an earlier draw goes back to the configured size.
		this.paint.setTextSize(this.textSize);
		markDirty();
	}

	public void setSpacingAdd(float spacingAdd) {
		this.spacingMult = 0.0f;
		this.spacingAdd = spacingAdd < 0.0f ? 0.0f : spacingAdd;
		markDirty();
	}

	public void setSpacingMult(float spacingMult) {
		this.spacingMult = spacingMult < 0.0f ? 0.0f : spacingMult;
		this.spacingAdd = 0.0f;
		markDirty();
	}

	public void setText(String text) {
		if( null == text )
			text = "LcBtn";

		this.text = text;
		this.lines = DecimalUtils.lines(this.text);

		markDirty();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		this.paint.setColor(this.textColor);
		markDirty();
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// Resets the paint size too, discarding a size shrunk on an earlier draw until the next
		// onDraw.
		this.paint.setTextSize(this.textSize);
		markDirty();
	}

	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
		markDirty();
	}
	
	public void setTypeface(Typeface typeface) {
		this.typeface = typeface;
		this.paint.setTypeface(this.typeface);
		markDirty();
	}

	public void setTypeface(int typeface) {
		this.typeface = FONTS[typeface];
		this.paint.setTypeface(this.typeface);
		markDirty();
	}
	

}
