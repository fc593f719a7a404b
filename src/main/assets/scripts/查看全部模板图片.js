// 列出找图用的全部模板图片
var images = listImages();
log('模板图片目录: ' + imagesDir());
for (var i = 0; i < images.length; i++) {
    log((i + 1) + '. ' + images[i]);
}
toast('共 ' + images.length + ' 张模板图片');
