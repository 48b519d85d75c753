/*
 * Holds an element's resolved style values. Most are plain bean fields; StyleMap fields keep a
 * value per state (normal, pressed, selected and so on) and fall back to the normal state when a
 * state is not set. cloneStyleSheet returns a copy whose state maps and child style classes are
 * independent of the original; scalar fields come across through Object.clone. Width and height
 * are interned on set so they can be compared with literal keywords by ==. The getX(String)
 * accessors return null when the whole map is absent; otherwise StyleMap's fallback decides the
 * value.
 */
package com.ralnoza.androidclient.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 样式表, 由StyleService根据样式类构造, 尺寸类属性已换算为像素(宽度、高度除外)
 *
 */
public class StyleSheet implements Cloneable {
	
	/**
	 * 按状态(null:普通, pressed, selected, visited, activated_normal, activated_pressed, activated_selected)保存的样式值
	 */
	public static class StyleMap<K, V> extends HashMap<K, V> {
		/**
		 * StyleMap inherits HashMap's serialisability, so it declares its own version ID.
		 */
		private static final long serialVersionUID = 1L;

		public StyleMap() {
			super();
		}
		
		/**
		 * @param baseValue 普通状态的值
		 */
		public StyleMap(V baseValue) {
			super();
			// The normal state is stored under the null key, which HashMap permits.
			put(null, baseValue);
		}
		
		/**
		 * 未设置的状态使用普通状态的值, "activated_X"先使用"X"的值
		 */
		public V get(Object key) {
			// A state stored with a null value still counts as set, because containsKey is checked
			// rather than the value.
			if(key==null || containsKey(key)) {
				return super.get(key);
			}
			// With values only for null and "pressed": "activated_pressed" strips its prefix and
			// gets the pressed value; "activated_selected" strips to "selected", which is absent,
			// and gets the null-key value.
			return key.toString().startsWith("activated_") ? get(key.toString().substring("activated_".length())) : super.get(null);
		}
	}
	
	private String width; //宽度: auto, Npx, N(dp), N%, 高度还可以是a:b
	/**
	 * Accepts the same forms as width, and the a:b ratio form noted above; it is interned by its
	 * setter.
	 */
	private String height;
	private String minWidth; //null表示不限制
	/**
	 * Like minWidth, null here means no bound.
	 */
	private String minHeight;
	private String maxWidth;
	private String maxHeight;
	private String position; //static, absolute
	/**
	 * Paddings are whole pixels, unlike margins, which are kept as doubles.
	 */
	private int paddingLeft; //内边距(px)
	private int paddingTop;
	private int paddingRight;
	private int paddingBottom;
	/**
	 * Double.MIN_VALUE is the smallest positive double, not a negative number, so the unset check
	 * must compare for it exactly. A new StyleSheet holds 0.0 until a setter stores the marker.
	 */
	private double marginLeft; //外边距(px), Double.MIN_VALUE表示未设置
	private double marginTop;
	private double marginRight;
	private double marginBottom;
	private String horizontalAlign; //left, center, right
	private String verticalAlign; //top, middle, bottom
	private String lineVerticalAlign; //行内对齐: top, middle, bottom
	private int elevation;
	/**
	 * A null map means no value in any state; the pseudo-class getter then returns null.
	 */
	private StyleMap<String, Integer> backgroundColor;
	private StyleMap<String, String> backgroundImage;
	private StyleMap<String, String> backgroundStretch;
	private StyleMap<String, String> backgroundXPosition;
	private StyleMap<String, String> backgroundYPosition;
	private StyleMap<String, String> backgroundRepeat;
	private String shape; //rect, roundRect, oval...
	private int roundRectRadius;
	private double rotate; //旋转角度
	/**
	 * Each border side has its own per-state colour map, looked up like backgroundColor.
	 */
	private StyleMap<String, Integer> borderLeftColor;
	private StyleMap<String, Integer> borderTopColor;
	private StyleMap<String, Integer> borderRightColor;
	private StyleMap<String, Integer> borderBottomColor;
	/**
	 * Border widths are whole pixels per side.
	 */
	private int borderLeftWidth;
	private int borderTopWidth;
	private int borderRightWidth;
	private int borderBottomWidth;
	private String fontFamily;
	private double fontSize; //sp, 0表示未设置
	private StyleMap<String, Integer> fontColor;
	private StyleMap<String, String> fontColorText; //文字颜色原文
	private double lineHeight; //行距倍数, 0表示未设置
	private boolean fontItalic;
	private boolean fontBold;
	private String scrollBar; //no, scrollX, scrollY, scroll
	/**
	 * Boxed, so null is a possible value here, unlike scrollBarWidth.
	 */
	private Integer scrollBarColor;
	private int scrollBarWidth;
	private int scrollBarMargin;
	private Integer edgeGlowColor;
	private String visibility; //visible, gone, invisible
	/**
	 * Keyed by child style class name. cloneStyleSheet rebuilds it as a LinkedHashMap, and the
	 * setter accepts only LinkedHashMap, so iteration keeps insertion order.
	 */
	private Map<String, StyleSheet> childClasses; //子样式类
	
	/**
	 * 克隆样式表, 各状态样式值和子样式类也一并复制, 修改克隆结果不影响原样式表
	 * @return
	 */
	public StyleSheet cloneStyleSheet() {
		StyleSheet styleSheet;
		try {
			// Object.clone copies every field shallowly, so without the reassignments below the
			// clone would share the original's maps.
			styleSheet = (StyleSheet)clone();
		}
		catch(CloneNotSupportedException e) {
			// Unreachable in practice because the class implements Cloneable; the rethrow only
			// satisfies the checked exception.
			throw new RuntimeException(e);
		}
		// Each map becomes its own HashMap.clone, a shallow copy; its Integer and String values
		// cannot be changed in place, so editing one sheet's states leaves the other's alone.
		styleSheet.backgroundColor = copy(backgroundColor);
		styleSheet.backgroundImage = copy(backgroundImage);
		styleSheet.backgroundStretch = copy(backgroundStretch);
		styleSheet.backgroundXPosition = copy(backgroundXPosition);
		styleSheet.backgroundYPosition = copy(backgroundYPosition);
		styleSheet.backgroundRepeat = copy(backgroundRepeat);
		styleSheet.borderLeftColor = copy(borderLeftColor);
		styleSheet.borderTopColor = copy(borderTopColor);
		styleSheet.borderRightColor = copy(borderRightColor);
		styleSheet.borderBottomColor = copy(borderBottomColor);
		styleSheet.fontColor = copy(fontColor);
		styleSheet.fontColorText = copy(fontColorText);
		// A null childClasses stays null in the clone; otherwise each child is cloned recursively,
		// to any depth.
		if(childClasses!=null) {
			styleSheet.childClasses = new LinkedHashMap<String, StyleSheet>();
			for(Map.Entry<String, StyleSheet> entry : childClasses.entrySet()) {
				styleSheet.childClasses.put(entry.getKey(), entry.getValue().cloneStyleSheet());
			}
		}
		return styleSheet;
	}
	
	/**
	 * HashMap.clone returns Object, which makes the cast unchecked.
	 */
	@SuppressWarnings("unchecked")
	private static <V> StyleMap<String, V> copy(StyleMap<String, V> styleMap) {
		return styleMap==null ? null : (StyleMap<String, V>)styleMap.clone();
	}
	
	public String getWidth() {
		return width;
	}
	
	/**
	 * 保存为常量池字符串, 使"auto"==width比较成立
	 * @param width
	 */
	public void setWidth(String width) {
		// Passing null throws NullPointerException, since intern is called on the argument.
		this.width = width.intern();
	}
	
	public String getHeight() {
		return height;
	}
	
	public void setHeight(String height) {
		// Interned like width, and null throws the same way.
		this.height = height.intern();
	}
	
	public String getMinWidth() {
		return minWidth;
	}
	
	public void setMinWidth(String minWidth) {
		this.minWidth = minWidth;
	}
	
	public String getMinHeight() {
		return minHeight;
	}
	
	public void setMinHeight(String minHeight) {
		this.minHeight = minHeight;
	}
	
	public String getMaxWidth() {
		return maxWidth;
	}
	
	public void setMaxWidth(String maxWidth) {
		this.maxWidth = maxWidth;
	}
	
	public String getMaxHeight() {
		return maxHeight;
	}
	
	public void setMaxHeight(String maxHeight) {
		this.maxHeight = maxHeight;
	}
	
	public String getPosition() {
		return position;
	}
	
	public void setPosition(String position) {
		this.position = position;
	}
	
	public int getPaddingLeft() {
		return paddingLeft;
	}
	
	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
	}
	
	public int getPaddingTop() {
		return paddingTop;
	}
	
	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
	}
	
	public int getPaddingRight() {
		return paddingRight;
	}
	
	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
	}
	
	public int getPaddingBottom() {
		return paddingBottom;
	}
	
	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
	}
	
	public double getMarginLeft() {
		return marginLeft;
	}
	
	public void setMarginLeft(double marginLeft) {
		this.marginLeft = marginLeft;
	}
	
	public double getMarginTop() {
		return marginTop;
	}
	
	public void setMarginTop(double marginTop) {
		this.marginTop = marginTop;
	}
	
	public double getMarginRight() {
		return marginRight;
	}
	
	public void setMarginRight(double marginRight) {
		this.marginRight = marginRight;
	}
	
	public double getMarginBottom() {
		return marginBottom;
	}
	
	public void setMarginBottom(double marginBottom) {
		this.marginBottom = marginBottom;
	}
	
	public String getHorizontalAlign() {
		return horizontalAlign;
	}
	
	public void setHorizontalAlign(String horizontalAlign) {
		this.horizontalAlign = horizontalAlign;
	}
	
	public String getVerticalAlign() {
		return verticalAlign;
	}
	
	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}
	
	public String getLineVerticalAlign() {
		return lineVerticalAlign;
	}
	
	public void setLineVerticalAlign(String lineVerticalAlign) {
		this.lineVerticalAlign = lineVerticalAlign;
	}
	
	public int getElevation() {
		return elevation;
	}
	
	public void setElevation(int elevation) {
		this.elevation = elevation;
	}
	
	public StyleMap<String, Integer> getBackgroundColor() {
		// Returns the live map, so changes through it alter this sheet.
		return backgroundColor;
	}
	
	public Integer getBackgroundColor(String pseudoClass) {
		// Returns null both when the map is absent and when neither the state nor the normal value
		// is set.
		return backgroundColor==null ? null : backgroundColor.get(pseudoClass);
	}
	
	public void setBackgroundColor(StyleMap<String, Integer> backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	public StyleMap<String, String> getBackgroundImage() {
		return backgroundImage;
	}
	
	public String getBackgroundImage(String pseudoClass) {
		// Same null-map guard and StyleMap fallback as getBackgroundColor(String).
		return backgroundImage==null ? null : backgroundImage.get(pseudoClass);
	}
	
	public void setBackgroundImage(StyleMap<String, String> backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	
	public StyleMap<String, String> getBackgroundStretch() {
		return backgroundStretch;
	}
	
	public String getBackgroundStretch(String pseudoClass) {
		return backgroundStretch==null ? null : backgroundStretch.get(pseudoClass);
	}
	
	public void setBackgroundStretch(StyleMap<String, String> backgroundStretch) {
		this.backgroundStretch = backgroundStretch;
	}
	
	public StyleMap<String, String> getBackgroundXPosition() {
		return backgroundXPosition;
	}
	
	public String getBackgroundXPosition(String pseudoClass) {
		return backgroundXPosition==null ? null : backgroundXPosition.get(pseudoClass);
	}
	
	public void setBackgroundXPosition(StyleMap<String, String> backgroundXPosition) {
		this.backgroundXPosition = backgroundXPosition;
	}
	
	public StyleMap<String, String> getBackgroundYPosition() {
		return backgroundYPosition;
	}
	
	public String getBackgroundYPosition(String pseudoClass) {
		return backgroundYPosition==null ? null : backgroundYPosition.get(pseudoClass);
	}
	
	public void setBackgroundYPosition(StyleMap<String, String> backgroundYPosition) {
		this.backgroundYPosition = backgroundYPosition;
	}
	
	public StyleMap<String, String> getBackgroundRepeat() {
		return backgroundRepeat;
	}
	
	public String getBackgroundRepeat(String pseudoClass) {
		return backgroundRepeat==null ? null : backgroundRepeat.get(pseudoClass);
	}
	
	public void setBackgroundRepeat(StyleMap<String, String> backgroundRepeat) {
		this.backgroundRepeat = backgroundRepeat;
	}
	
	public String getShape() {
		return shape;
	}
	
	public void setShape(String shape) {
		this.shape = shape;
	}
	
	public int getRoundRectRadius() {
		return roundRectRadius;
	}
	
	public void setRoundRectRadius(int roundRectRadius) {
		this.roundRectRadius = roundRectRadius;
	}
	
	public double getRotate() {
		return rotate;
	}
	
	public void setRotate(double rotate) {
		this.rotate = rotate;
	}
	
	public StyleMap<String, Integer> getBorderLeftColor() {
		return borderLeftColor;
	}
	
	public Integer getBorderLeftColor(String pseudoClass) {
		// Each border getter resolves the state through StyleMap.get, so unset states share the
		// normal colour.
		return borderLeftColor==null ? null : borderLeftColor.get(pseudoClass);
	}
	
	public void setBorderLeftColor(StyleMap<String, Integer> borderLeftColor) {
		this.borderLeftColor = borderLeftColor;
	}
	
	public StyleMap<String, Integer> getBorderTopColor() {
		return borderTopColor;
	}
	
	public Integer getBorderTopColor(String pseudoClass) {
		return borderTopColor==null ? null : borderTopColor.get(pseudoClass);
	}
	
	public void setBorderTopColor(StyleMap<String, Integer> borderTopColor) {
		this.borderTopColor = borderTopColor;
	}
	
	public StyleMap<String, Integer> getBorderRightColor() {
		return borderRightColor;
	}
	
	public Integer getBorderRightColor(String pseudoClass) {
		return borderRightColor==null ? null : borderRightColor.get(pseudoClass);
	}
	
	public void setBorderRightColor(StyleMap<String, Integer> borderRightColor) {
		this.borderRightColor = borderRightColor;
	}
	
	public StyleMap<String, Integer> getBorderBottomColor() {
		return borderBottomColor;
	}
	
	public Integer getBorderBottomColor(String pseudoClass) {
		return borderBottomColor==null ? null : borderBottomColor.get(pseudoClass);
	}
	
	public void setBorderBottomColor(StyleMap<String, Integer> borderBottomColor) {
		this.borderBottomColor = borderBottomColor;
	}
	
	public int getBorderLeftWidth() {
		return borderLeftWidth;
	}
	
	public void setBorderLeftWidth(int borderLeftWidth) {
		this.borderLeftWidth = borderLeftWidth;
	}
	
	public int getBorderTopWidth() {
		return borderTopWidth;
	}
	
	public void setBorderTopWidth(int borderTopWidth) {
		this.borderTopWidth = borderTopWidth;
	}
	
	public int getBorderRightWidth() {
		return borderRightWidth;
	}
	
	public void setBorderRightWidth(int borderRightWidth) {
		this.borderRightWidth = borderRightWidth;
	}
	
	public int getBorderBottomWidth() {
		return borderBottomWidth;
	}
	
	public void setBorderBottomWidth(int borderBottomWidth) {
		this.borderBottomWidth = borderBottomWidth;
	}
	
	public String getFontFamily() {
		return fontFamily;
	}
	
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
	
	public double getFontSize() {
		return fontSize;
	}
	
	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}
	
	public StyleMap<String, Integer> getFontColor() {
		// Font colour has no pseudo-class getter here; callers read the map and use its StyleMap
		// fallback directly.
		return fontColor;
	}
	
	public void setFontColor(StyleMap<String, Integer> fontColor) {
		this.fontColor = fontColor;
	}
	
	public StyleMap<String, String> getFontColorText() {
		return fontColorText;
	}
	
	public void setFontColorText(StyleMap<String, String> fontColorText) {
		this.fontColorText = fontColorText;
	}
	
	public double getLineHeight() {
		return lineHeight;
	}
	
	/**
	 * A zero value is stored as given and read as unset.
	 */
	public void setLineHeight(double lineHeight) {
		this.lineHeight = lineHeight;
	}
	
	public boolean isFontItalic() {
		return fontItalic;
	}
	
	public void setFontItalic(boolean fontItalic) {
		this.fontItalic = fontItalic;
	}
	
	public boolean isFontBold() {
		return fontBold;
	}
	
	public void setFontBold(boolean fontBold) {
		this.fontBold = fontBold;
	}
	
	public String getScrollBar() {
		return scrollBar;
	}
	
	public void setScrollBar(String scrollBar) {
		this.scrollBar = scrollBar;
	}
	
	public Integer getScrollBarColor() {
		return scrollBarColor;
	}
	
	public void setScrollBarColor(Integer scrollBarColor) {
		// Null is stored as given.
		this.scrollBarColor = scrollBarColor;
	}
	
	public int getScrollBarWidth() {
		return scrollBarWidth;
	}
	
	public void setScrollBarWidth(int scrollBarWidth) {
		this.scrollBarWidth = scrollBarWidth;
	}
	
	public int getScrollBarMargin() {
		return scrollBarMargin;
	}
	
	public void setScrollBarMargin(int scrollBarMargin) {
		this.scrollBarMargin = scrollBarMargin;
	}
	
	public Integer getEdgeGlowColor() {
		return edgeGlowColor;
	}
	
	public void setEdgeGlowColor(Integer edgeGlowColor) {
		this.edgeGlowColor = edgeGlowColor;
	}
	
	public String getVisibility() {
		return visibility;
	}
	
	public void setVisibility(String visibility) {
		this.visibility = visibility;
	}
	
	public Map<String, StyleSheet> getChildClasses() {
		// Returns the stored map itself rather than a copy.
		return childClasses;
	}
	
	/**
	 * The parameter type requires an insertion-ordered LinkedHashMap, matching what
	 * cloneStyleSheet builds.
	 */
	public void setChildClasses(LinkedHashMap<String, StyleSheet> childClasses) {
		this.childClasses = childClasses;
	}
}
