/*
 * Runs writes and reads on the post table of AppDatabase off the main thread with RxJava, and
 * moves results back to the main thread. Callers pass a CompositeDisposable that holds most
 * subscriptions, so clearing it cancels pending writes and stops updates to OnPostListener; the
 * deletes are never added to it and run regardless. The single-post insert and all deletes share
 * the one-thread single scheduler, so they run in the order they were submitted. The other writes
 * use the io pool, where their relative order is not fixed.
 */
package com.taltadex.kidzoon.Room.DbMethods

import android.util.Log
import com.taltadex.kidzoon.Listeners.OnPostListener
import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.models.Post
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

object PostMethods {
    /**
     * Bulk insert on the io pool; the empty error handler in subscribe drops any failure without
     * logging, unlike the single-post insert.
     */
    fun insertPost(db: AppDatabase, disposable: CompositeDisposable, postList: ArrayList<Post>) {
        disposable.add(Observable.fromCallable {
            db.postDao().insert(postList)
        }.doOnNext {
        }.doOnComplete {
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {}))
    }

    fun insertPost(db: AppDatabase, disposable: CompositeDisposable, post: Post) {
        // On the deletes' single scheduler, so a delete submitted after this insert also runs after it.
        disposable.add(Observable.fromCallable {
            db.postDao().insert(post)
        }.doOnNext {
        }.doOnComplete {
        }.doOnError { error: Throwable ->
            Log.d("LOCAL_DB_ERROR", error.message)
        }.subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({}, {}))
    }

    fun getAllPost(disposable: CompositeDisposable, db: AppDatabase, listener: OnPostListener) {

        // Each emission of the DAO stream is delivered on the main thread, and the subscription
        // lasts until the disposable is cleared or disposed.
        val flowable = db.postDao().all().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        disposable.add(flowable.subscribe { posts ->
            if (posts.isNotEmpty()) {
                listener.onGetAllPost(posts)
            } else {
                listener.onGetAllPost(null)
            }
        })
    }

    fun deletePost(db: AppDatabase, id: Int) {
        // Not added to any disposable, so clearing one does not cancel it; the single scheduler
        // runs it after any earlier single-post insert or delete.
        Completable.fromAction {
            db.postDao().delete(id)
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.single())
                .subscribe()
    }

    fun deletePostsByUserId(db: AppDatabase, userId: Int) {
        Completable.fromAction {
            db.postDao().deleteAllPostsByUserId(userId)
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.single())
                .subscribe()
    }

    /**
     * Writes the likes count for this post id on the io pool; failures are logged under
     * LOCAL_DB_ERROR before reaching the subscriber.
     */
    fun updateLikes(db: AppDatabase, disposable: CompositeDisposable, id: Int, likes: Int, strLikeData: String) {

        disposable.add(Observable.fromCallable {
            db.postDao().updateLike(id, likes)
        }.doOnNext {
        }.doOnComplete {
        }.doOnError { error: Throwable ->
            Log.d("LOCAL_DB_ERROR", error.message)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe())
    }

    /**
     * shares is the new share count written for this post id.
     */
    fun updateShareCount(db: AppDatabase, disposable: CompositeDisposable, id: Int, shares: Int) {
        disposable.add(Observable.fromCallable {
            db.postDao().updateSharesCount(id, shares)
        }.doOnNext {
        }.doOnComplete {
        }.doOnError { error: Throwable ->
            Log.d("LOCAL_DB_ERROR", error.message)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe())
    }

    /**
     * commentCount is the new comment count written for this post id.
     */
    fun updateCommentCount(db: AppDatabase, disposable: CompositeDisposable, id: Int, commentCount: Int) {
        disposable.add(Observable.fromCallable {
            db.postDao().updateCommentCount(id, commentCount)
        }.doOnNext {
        }.doOnComplete {
        }.doOnError { error: Throwable ->
            Log.d("LOCAL_DB_ERROR", error.message)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe())
    }

    fun updatePostMessage(db: AppDatabase, disposable: CompositeDisposable, id: Int, message: String) {
        disposable.add(Observable.fromCallable {
            db.postDao().updatePostMessage(id, message)
        }.doOnNext {
        }.doOnComplete {
        }.doOnError { error: Throwable ->
            Log.d("LOCAL_DB_ERROR", error.message)
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe())
    }

    fun deletePost(db: AppDatabase) {
        // Calls the DAO delete with no id, on the same single scheduler as the id-based delete, so
        // it runs after any delete submitted earlier.
        Completable.fromAction {
            db.postDao().delete()
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.single())
                .subscribe()
    }
}
