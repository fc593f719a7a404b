// 列出脚本文件目录下的全部文件
var dir = filesDir();
var names = listFiles(dir);
log('目录: ' + dir);
for (var i = 0; i < names.length; i++) {
    log((i + 1) + '. ' + names[i]);
}
toast('共 ' + names.length + ' 个文件');
