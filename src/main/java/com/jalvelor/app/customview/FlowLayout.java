/*
 * Arranges children left to right and starts a new row when the next child would pass the layout's
 * width, like words wrapping on a page. onMeasure and onLayout run the same wrap test over the
 * same child order with the same two spacing fields, so the rows that are measured are the rows
 * that get placed. onMeasure has to run first, because onLayout reads each child's measured size.
 * The first row starts at the layout's top-left corner.
 */
package com.jalvelor.app.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    //水平方向间距
    private int horizontalSpacing ;
    //垂直方向间距
    private int verticalSpacing ;

    /**
     * Both spacings keep Java's default of 0, so children of a layout built from code sit edge to
     * edge.
     */
    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Raw pixel values, not scaled by screen density.
        horizontalSpacing = 10 ;
        verticalSpacing = 10 ;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width is the spec's size whatever its mode; only the height is worked out from the
        // rows.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec) ;
        int measuredHeight = 0 ;
        //记录每一行的宽度和高度
        int lineWidth = 0 ;
        int lineHeight = 0 ;
        for (int i = 0; i < getChildCount(); i++){
            View childView = getChildAt(i) ;
            measureChild(childView,widthMeasureSpec,heightMeasureSpec);
            int childMeasuredWidth = childView.getMeasuredWidth() ;
            int childMeasuredHeight = childView.getMeasuredHeight() ;
            // Wrap test. Example: width 300, three children 100 wide, spacing 10. After two
            // children lineWidth is 220, and 220 + 100 = 320 > 300, so the third child opens row
            // two.
            if (lineWidth + childMeasuredWidth > measuredWidth){
                // Closes the finished row: its tallest child plus one vertical gap.
                measuredHeight += lineHeight + verticalSpacing ;
                lineWidth = 0 ;
                lineHeight = 0 ;
            }
            // lineWidth carries a trailing spacing after every child, and the wrap test counts it.
            lineWidth += childMeasuredWidth + horizontalSpacing ;
            lineHeight = Math.max(lineHeight,childMeasuredHeight) ;
        }
        // The last row is added without a gap, so n rows give the sum of their heights plus (n-1)
        // * verticalSpacing.
        measuredHeight += lineHeight ;
        setMeasuredDimension(measuredWidth,measuredHeight);
    }

    /**
     * 核心：
     * 1，重写onLayout方法
     * 2，当子view放不下的时候，使用换行，上一行放满宽度之后，下一行从左边开始放
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //获取布局的最大宽度
        int layoutWidth = getMeasuredWidth() ;
        //记录子view的left、top、right、bottom
        int childLeft = 0 ;
        int childTop = 0 ;

        int childRight = 0 ;
        int childBottom = 0 ;

        //记录当前行的最大高度
        int maxHeight = 0 ;
        for (int i = 0 ; i < getChildCount() ; i++){
            View childView = getChildAt(i) ;
            int measuredWidth = childView.getMeasuredWidth() ;
            int measuredHeight = childView.getMeasuredHeight() ;
            //超出最大宽度
            if (childLeft + measuredWidth > layoutWidth){
                //换行
                childLeft = 0 ;
                // The next row starts below the tallest child of the row just finished.
                childTop += maxHeight + verticalSpacing;
                //将最大高度置零，否则会被带到下一行
                maxHeight = 0 ;
            }
            //布局摆放
            childRight = childLeft + measuredWidth ;
            childBottom = childTop + measuredHeight ;
            childView.layout(childLeft,childTop, childRight, childBottom);

            // Moves past this child and one horizontal gap.
            childLeft += measuredWidth + horizontalSpacing ;
            maxHeight = Math.max(maxHeight, measuredHeight) ;
        }
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // All three factory methods return MarginLayoutParams, so params copied, read from XML or
        // made by default are of one type.
        return new MarginLayoutParams(p);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default params wrap content in both directions.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }
}
