/*
 * Small helpers that build dark-themed views in code: opaque ARGB colours, dp conversion, vertical
 * columns, styled text, rounded backgrounds and cards, plus add, which gives full-width
 * wrap-content params to children lacking any.
 */
package dev.melnevio;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
 static final int BG=0xff0b1727,CARD=0xff142739,TEXT=0xffe8f6f7,MUTED=0xff99b4bc,TEAL=0xff46d6cc;
 /**
  * Adds 0.5 before truncating to round: 14 dp at density 2.625 gives 36.75, then 37.25, then 37
  * px.
  */
 static int dp(Context c,int v){return(int)(v*c.getResources().getDisplayMetrics().density+.5f);}
 static LinearLayout column(Context c){LinearLayout v=new LinearLayout(c);v.setOrientation(LinearLayout.VERTICAL);return v;}
 /**
  * The single-argument setTextSize treats the size as sp.
  */
 static TextView text(Context c,String s,int sp,int color,boolean bold){TextView t=new TextView(c);t.setText(s);t.setTextSize(sp);t.setTextColor(color);if(bold)t.setTypeface(android.graphics.Typeface.DEFAULT,android.graphics.Typeface.BOLD);return t;}
 /**
  * radius is in dp and converted through dp.
  */
 static GradientDrawable background(int color,Context c,int radius){GradientDrawable d=new GradientDrawable();d.setColor(color);d.setCornerRadius(dp(c,radius));return d;}
 /**
  * Cards fill the parent width with wrap-content height and keep a 10 dp gap below.
  */
 static LinearLayout card(Context c){LinearLayout v=column(c);v.setPadding(dp(c,16),dp(c,14),dp(c,16),dp(c,14));v.setBackground(background(CARD,c,18));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);p.bottomMargin=dp(c,10);v.setLayoutParams(p);return v;}
 /**
  * Existing params are kept, so a card's 10 dp bottom margin survives being added.
  */
 static void add(LinearLayout parent,View child){if(child.getLayoutParams()==null)child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));parent.addView(child);}
}
