package flipboard.gui;

import flipboard.util.ImageToUpload;

import rx.Observable;
import rx.functions.Func1;

/**
 * Once storage may be read, caches the local image at url and hands it on for upload; without the
 * permission it ends in an error.
 */
class UploadImageFunc implements Func1<Boolean, Observable<ImageToUpload>> {
    final FlipUIController controller;
    final String url;

    UploadImageFunc(FlipUIController controller, String url) {
        this.controller = controller;
        this.url = url;
    }

    @Override
    public Observable<ImageToUpload> call(Boolean granted) {
        if (!granted) {
            return Observable.error(new SecurityException("storage permission refused"));
        }
        return Observable.<String>create(new UploadImageOnSubscribe(this)).map(new Func1<String, ImageToUpload>() {
            @Override
            public ImageToUpload call(String path) {
                return new ImageToUpload(path, null);
            }
        });
    }
}
