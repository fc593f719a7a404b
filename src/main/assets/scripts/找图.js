// 在屏幕上查找模板图片（放在图片目录中），找到后点击
var pos = findImage('button.png', 0.8);
if (pos) {
    click(pos.x, pos.y);
    toast('找到图片 (' + pos.x + ', ' + pos.y + ')');
} else {
    toast('没有找到图片 button.png');
}
