// 识别屏幕上的文字，找到目标文字后点击它
var target = '签到';
var pos = ocrFind(target);
if (pos) {
    click(pos.x, pos.y);
    toast('已点击: ' + target);
} else {
    toast('屏幕上没有找到: ' + target);
}
