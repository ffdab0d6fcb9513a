/*
 * Saves a feed item's largest image into the public Downloads folder once storage permission is
 * granted, then reports the result to the user. saveImage asks for the permission and, only on a
 * granted result, hands off to saveImageToDownloads. That method records a usage event, shows a
 * progress dialog tagged "saving_image" and downloads the image body. In an Rx map step it writes
 * the body to a file that does not replace an existing one, and registers that file with
 * MediaStore. On the main thread a notification with view and share actions is posted, with
 * cropToSquare supplying its large icon, and the subscriber either dismisses the progress dialog
 * and shows a toast or, on failure, offers a retry dialog.
 */
package flipboard.util;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationCompat;

import flipboard.activities.FlipboardActivity;
import flipboard.app.FlipboardApplication;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.dialog.FLDialogFragment;
import flipboard.gui.dialog.FLProgressDialogFragment;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;

import java.io.File;
import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class ImageSave {
    /**
     * Obtained from Log.forName, which creates loggers disabled, so the info line written after a
     * save is dropped unless something enables this logger.
     */
    public static Log log = Log.forName("imageSave");

    /**
     * Saving starts only when the permission observable emits true; a false result just shows a
     * toast, with no usage event or dialog.
     */
    public static void saveImage(final FlipboardActivity activity, final FeedItem item, final Section section) {
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .subscribe(new ObserverAdapter<Boolean>() {
            @Override
            public final void onNext(Boolean granted) {
                if (granted) {
                    saveImageToDownloads(activity, item, section);
                } else {
                    activity.getToast().showWithIcon(2130837982, activity.getString(2131427985));
                }
            }
        });
    }
    /**
     * Does not check the permission itself, which lets the retry button in the failure dialog call
     * it directly. Items that fail canSaveImage only report an unwanted usage event and return
     * without any dialog or toast.
     */
    static void saveImageToDownloads(final FlipboardActivity activity, final FeedItem item, final Section section) {
        UsageEvent eventValues;
        if (!item.canSaveImage()) {
            UsageEvent.EventAction eventAction = UsageEvent.EventAction.unwanted;
            FlipboardUsageManager.submitEvent(eventAction, "try_save_invalid_image");
        } else {
            // The save_image event is submitted before the download starts, so it counts attempts,
            // including ones that later fail.
            eventValues = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general);
            if (section != null) {
                eventValues.set(UsageEvent.CommonEventData.section_id, section.sectionData.remoteid);
            }
            if (item != null) {
                 eventValues.set(UsageEvent.CommonEventData.item_id, item.getIdString())
                .set(UsageEvent.CommonEventData.item_type, item.type)
                .set(UsageEvent.CommonEventData.url, item.sourceURL)
                .set(UsageEvent.CommonEventData.display_style, item.getDisplayStyle());
            }

            eventValues.submit();
            final String imageUrl = item.getLargestUrl();
            assert imageUrl != null;

            // The progress dialog cannot be cancelled and is shown only while the activity is
            // resumed; both result handlers look it up by the same tag and skip the dismissal when
            // it is absent.
            FLProgressDialogFragment dialog = new FLProgressDialogFragment();
            dialog.setMessage(2131427986);
            dialog.indeterminate = true;
            dialog.cancelable = false;
            if (activity.resumed) {
                dialog.show(activity.getSupportFragmentManager(), "saving_image");
            }

            // The URL passes through the loader's getUrl before fetching, and map turns the body
            // into a File, so any exception thrown while saving ends in onError below.
            Download.fetchResponseBody(Load.newLoader(activity).load(imageUrl).getUrl(), Load.getHttpClient())
            .map(new Func1<ResponseBody, File>() {
                @Override
                public final File call(ResponseBody body) {
                    return saveBody(body);
                }

                // Returns the written file or throws a RuntimeException; IOExceptions are wrapped
                // so the Rx chain routes them to onError. The body is closed in the finally block
                // whether or not writing succeeds.
                private File saveBody(ResponseBody body) {
                    if (body == null) {
                        throw new RuntimeException("No response body for " + imageUrl);
                    }
                    File file;
                    try {
                        File downloads = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_DOWNLOADS);
                        // The mkdirs result is ignored; if the folder still does not exist, the
                        // following createNewFile throws an IOException.
                        downloads.mkdirs();
                        HttpUrl httpUrl = HttpUrl.parse(imageUrl);
                        // The file name is the URL's last path segment, e.g. .../img/photo.jpg
                        // gives photo.jpg. HttpUrl returns decoded segments, so getName on the
                        // next line keeps only the part after any separator that decoding
                        // produced.
                        String fileName = httpUrl.pathSegments().get(httpUrl.pathSize() - 1);
                        fileName = new File(fileName).getName();
                        file = new File(downloads, fileName);

                        // refuse to overwrite
                        if (file.exists()) {
                            // foo.jpg becomes foo-1234567890.jpg, where 1234567890 is the current
                            // time in milliseconds. In general, rename(x) -> x-1234567890 preserving
                            // the extension.
                            int i = fileName.lastIndexOf('.');
                            // A leading dot (i == 0) is not treated as an extension, so .hidden
                            // becomes .hidden-<millis> rather than -<millis>.hidden.
                            if (i > 0) {
                                String base = fileName.substring(0, i);
                                String ext = fileName.substring(i);
                                fileName = base + "-" + System.currentTimeMillis() + ext;
                            } else {
                                fileName += "-" + System.currentTimeMillis();
                            }
                            file = new File(downloads, fileName);
                        }
                        // The createNewFile result is not checked; Okio.sink opens the file for
                        // writing in either case.
                        file.createNewFile();

                        // write the image to the file
                        Sink sink = Okio.sink(file);
                        try {
                            // readAll copies the whole body to disk. The sink is closed even if
                            // the copy throws, and that exception then reaches the IOException
                            // handler.
                            body.source().readAll(sink);
                        } finally {
                            sink.close();
                        }

                        // make the downloaded image visible in Gallery immediately
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, ItemDisplayUtil.getTitleText(item));
                        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME,
                                ItemDisplayUtil.getTitleText(item));
                        values.put(MediaStore.Images.Media.DESCRIPTION, item.description);
                        // The MIME type comes from the response's Content-Type header, not from
                        // the file extension.
                        values.put(MediaStore.Images.ImageColumns.MIME_TYPE,
                                body.contentType().toString());

                        // the bucket columns describe the containing folder, using its lowercased
                        // path and name
                        File dir = file.getParentFile();
                        String bucketPath = dir.getAbsolutePath().toLowerCase();
                        String bucketName = dir.getName().toLowerCase();
                        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, bucketPath.hashCode());
                        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, bucketName);

                        // The size is read after the sink has been closed, so it is the full
                        // written length.
                        values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
                        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                        FlipboardApplication.instance.getContentResolver()
                                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                        log.info("Image saved to %s", file.getAbsoluteFile());
                    } catch (IOException e) {
                        Log.mainLog.warn("%-e", e);
                        throw new RuntimeException(e);
                    } finally {
                        try {
                            // Close failures are only logged, so they cannot replace the returned
                            // file or the original exception.
                            body.close();
                        } catch (Exception e) {
                            Log.mainLog.warn("%-e", e);
                        }
                    }
                    return file;
                }
            })

            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(new Action1<File>() {
                @Override
                public void call(File file) {
                    // present a notification
                    Uri uri = Uri.fromFile(file);
                    Intent launch = new Intent(Intent.ACTION_VIEW);
                    launch.setDataAndType(uri, "image/*");
                    PendingIntent launchIntent = PendingIntent.getActivity(activity, 0, launch, 0);
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    PendingIntent shareIntent = PendingIntent.getActivity(activity, 0, share, 0);
                    // The full decoded bitmap becomes the big picture, and a centred square crop
                    // of it becomes the large icon.
                    Bitmap image = BitmapFactory.decodeFile(file.getAbsolutePath());

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(activity);
                    builder.setContentIntent(launchIntent);
                    builder.setAutoCancel(true);
                    builder = builder.setContentTitle(activity.getString(2131427987));
                    builder.addAction(new NotificationCompat.Action(0,
                            activity.getString(2131428075), shareIntent));
                    builder = builder.setSmallIcon(2130837810);
                    builder.setColor(activity.getResources().getColor(2131820568));

                    NotificationCompat.BigPictureStyle bigPictureStyle =
                            new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigLargeIcon(cropToSquare(image));
                    bigPictureStyle.bigPicture(image);
                    builder = builder.setStyle(bigPictureStyle);

                    NotificationManager manager = (NotificationManager)
                            activity.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Because the id is fixed, each new save replaces the notification from the
                    // previous save instead of adding another.
                    manager.notify(522592, builder.build());
                }
            })
            .subscribe(new ObserverAdapter<File>() {
                @Override
                public void onNext(File file) {
                    // The dismissal allows state loss so it also works while the activity is not
                    // resumed; the toast below is shown either way.
                    DialogFragment progress = (DialogFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("saving_image");
                    if (progress != null) {
                        progress.dismissAllowingStateLoss();
                    }

                    activity.getToast().showWithIcon(2130837981,
                            activity.getString(2131427987));
                }

                @Override
                public void onError(final Throwable e) {
                    FLDialogFragment progress =  (FLDialogFragment)
                            activity.getSupportFragmentManager().findFragmentByTag("saving_image");
                    if (progress != null) {
                        progress.dismissAllowingStateLoss();
                    }
                    // notify the failure via alert dialog
                    if (activity.resumed) {

                        FLAlertDialogFragment alertDialog = new FLAlertDialogFragment();
                        alertDialog.setMessage(2131427985);
                        alertDialog.cancelable = false;
                        alertDialog.setPositiveButton(2131427980);
                        alertDialog.setNegativeButton(2131427497);
                        alertDialog.dialogListener = new FLDialogAdapter() {
                            @Override
                            public void onPositiveClick(DialogFragment dialog) {
                                // Retry restarts the whole flow, with a new usage event and
                                // progress dialog, but skips the permission request.
                                saveImageToDownloads(activity, item, section);
                            }
                        };
                        alertDialog.show(activity.getSupportFragmentManager(), "save_failed");
                    }
                }
            });
        }
    }

    /**
     * Returns the largest centred square of the bitmap, scaled down so its side is at most 512 and
     * never scaled up. For 1200x800 the side is 800, x = (1200-800)/2 = 200, y = 0, and the factor
     * 512/800 = 0.64 gives a 512x512 result. For 300x400 the side is 300, x = 0, y = 50, and the
     * factor of about 1.7 means no matrix, so the result stays 300x300.
     */
    static Bitmap cropToSquare(Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        int width, height, x, y;
        if(originalWidth > originalHeight) {
            width = originalHeight;
            height = originalHeight;
            x = (originalWidth - originalHeight) / 2;
            y = 0;
        } else {
            width = originalWidth;
            height = originalWidth;
            x = 0;
            y = (originalHeight - originalWidth) / 2;
        }

        Matrix matrix = null;
        int bitmapSize = width;
        int scalingSize = 512; // scale down to at most 512x512
        float scalingFactor = (float) (((float) scalingSize) / bitmapSize);
        if(scalingFactor < 1.0f) {
            matrix = new Matrix();
            matrix.setScale(scalingFactor, scalingFactor);
        }

        // Passing true for filter smooths the scaled result; with a null matrix the crop is copied
        // at its own size.
        return Bitmap.createBitmap(bitmap, x, y, width, height, matrix, true);
    }
}
