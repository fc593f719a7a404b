// 在同一位置连续点击，次数和间隔可改
var x = 540, y = 1000;
var times = 10;
for (var i = 0; i < times; i++) {
    click(x, y);
    sleep(500);
}
toast('已点击 ' + times + ' 次');
