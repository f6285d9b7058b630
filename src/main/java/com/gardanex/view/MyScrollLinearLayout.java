/*
 * Watches the scroll offset of a paired ScrollView each time the view system calls computeScroll.
 * It tells a listener when the offset reaches the top of a float view and when it falls back above
 * it. The up flag makes each crossing fire one callback, and nothing happens until setFloatView
 * supplies all three references.
 */
package com.gardanex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

public class MyScrollLinearLayout extends LinearLayout {
    private Context mContext;
    private View floatView;
    private ScrollView mScrollView;
    /**
     * True while a show callback is pending; with a top of 300, offset 320 fires show, 310 does
     * nothing and 290 fires hide.
     */
    private boolean up = true;
    private FloatViewListener mFloatViewListener;
    
    public interface FloatViewListener{
        void onFloatViewShow();
        void onFloatViewHide();
    } 
    
    public MyScrollLinearLayout(Context context) {
        super(context);
        mContext = context;
    }

    public MyScrollLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setOrientation(VERTICAL);
        // Only this constructor sets vertical orientation and creates mScroller.
        mScroller = new Scroller(mContext);
    }

    private Scroller mScroller;
    public void setFloatView(View floatView,ScrollView scrollerview,FloatViewListener flistener){
        this.floatView = floatView;
        this.mScrollView = scrollerview;
        this.mFloatViewListener = flistener;
    }

    @Override
    public void computeScroll(){
        if(floatView != null && mScrollView != null && mFloatViewListener != null){
            int y = mScrollView.getScrollY();
            if(up&&y >= floatView.getTop()){
                mFloatViewListener.onFloatViewShow();
                up = false;
            }
            // getBottom() - getHeight() equals getTop(), so hiding fires once the scroll is back
            // above the view's top edge; on the edge itself the view stays shown.
            if(!up&&y < floatView.getBottom() - floatView.getHeight()){
                mFloatViewListener.onFloatViewHide();
                up = true;
            }
        }
    }
    
}
