/*
 * Token categories, each pairing a display label with a color int fixed per constant.
 */
package com.bratedex.app;

public enum TokenKind
{
    API("API", 0xFF4FC1FF),
    BUILTIN("JS", 0xFFDCDCAA),
    KEYWORD("关键字", 0xFFC586C0),
    FUNCTION("函数", 0xFFAB9DFF),
    VARIABLE("变量", 0xFF9CDCFE),
    EXPORT("模块", 0xFF4EC9B0);

    public final String label;
    public final int color;

    TokenKind(String label, int color)
    {
        this.label = label;
        this.color = color;
    }
}
