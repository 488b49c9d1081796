/*
 * Does for notifications what the message helpers do. A list insert runs on the io pool and prints
 * its errors. Reads hand each emitted list to a NotificationListeners callback on the main thread.
 * The two deletes run on the single shared scheduler and report no completion.
 */
package com.taltadex.kidzoon.Room.DbMethods

import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.Listeners.NotificationListeners
import com.taltadex.kidzoon.models.NotificationData
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

object NotificationMethods {


    fun insertNotification(db: AppDatabase, notificationList: List<NotificationData>) {
        Observable.fromCallable {
            db.notificationDao().insert(notificationList)
        }
            .doOnNext { }
            .doOnComplete { }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ }, { it.printStackTrace() })
    }

    /**
     * The subscription is added to the caller's CompositeDisposable, so the listener keeps getting
     * lists until that container is cleared or disposed.
     */
    fun all(disposable: CompositeDisposable, db: AppDatabase, listener: NotificationListeners) {
        val notificationsDisposable = db.notificationDao().all()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // An empty result is reported as null
                    if (it.isNotEmpty()) {
                        listener.onGetNotifications(it)
                    } else listener.onGetNotifications(null)

                }
            )
        disposable.add(notificationsDisposable)
    }

    fun deleteAll(db: AppDatabase) {
        Completable.fromAction {
            db.notificationDao().delete()
        }.observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }

    /**
     * Removes the row with the given id through the DAO. It shares Schedulers.single() with
     * deleteAll, so the two run in the order they were called.
     */
    fun delete(db: AppDatabase, id: Int) {
        Completable.fromAction { db.notificationDao().delete(id) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }
}
