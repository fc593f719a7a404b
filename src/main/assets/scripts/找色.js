// 在屏幕上查找指定颜色，找到后点击
var color = '#FF0000';
var pos = findColor(color, 16);
if (pos) {
    click(pos.x, pos.y);
    toast('找到颜色 ' + color + ' (' + pos.x + ', ' + pos.y + ')');
} else {
    toast('没有找到颜色 ' + color);
}
