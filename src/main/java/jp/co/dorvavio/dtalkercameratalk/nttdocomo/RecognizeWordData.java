/*
 * Holds one recognition result as a mutable bean of text, score, category, item name and bounding
 * rectangle, each read and written through a plain getter and setter pair with no checks.
 */
package jp.co.dorvavio.dtalkercameratalk.nttdocomo;

import android.graphics.Rect;

public class RecognizeWordData
{
    private String mText = null;
    private float mScore = 0.0f;
    private String mCategory = null;
    private String mItemName = null;
    private Rect mRect = null;
    
    public RecognizeWordData()
    {

    }
    
    public void setText(String text)
    {
        mText = text;
    }
    
    public String getText()
    {
        return mText;
    }
    
    public void setScore(float score)
    {
        mScore = score;
    }
    
    public float getScore()
    {
        return mScore;
    }
    
    public void setCategory(String category)
    {
        mCategory = category;
    }
    
    public String getCategory()
    {
        return mCategory;
    }
    
    public void setItemName(String itemName)
    {
        mItemName = itemName;
    }
    
    public String getItemName()
    {
        return mItemName;
    }
    
    /**
     * The caller's Rect object itself is stored, so later changes to it show through getRectangle;
     * every field stays null or 0.0 until its setter runs.
     */
    public void setRectangle(Rect r)
    {
        mRect = r;
    }
    
    public Rect getRectangle()
    {
        return mRect;
    }
}
