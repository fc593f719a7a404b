// 识别整个屏幕的文字并输出到日志
var text = ocr();
log('识别结果:\n' + text);
toast('识别完成，共 ' + text.length + ' 个字符');
