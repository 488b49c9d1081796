/*
 * Wraps the friend table's DAO calls in RxJava so that inserts, reads, field updates and deletes
 * run off the main thread. Reads deliver to a FriendListeners callback on the main thread and are
 * added to the caller's CompositeDisposable, which controls how long they keep reporting. Writes
 * are fire-and-forget: their Disposables are discarded, and the update methods only print errors.
 * Deletes use the single-thread Scheduler while inserts and updates use io, so a delete and a
 * write issued together may finish in either order.
 */
package com.taltadex.kidzoon.Room.DbMethods

import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.Listeners.FriendListeners
import com.taltadex.kidzoon.models.Friend
import io.reactivex.Completable
import io.reactivex.CompletableObserver
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object FriendsMethods {


    fun insertFriendList(db: AppDatabase, friendList: List<Friend>) {

        // The Disposable from the subscribe call below is not kept, so the insert always runs to
        // the end and its result is ignored.
        val observable = Observable
            .fromCallable { db.friendDao().insert(friendList) }
            .doOnNext { }
            .doOnComplete { }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        observable.subscribe()

    }

    fun getAllFriends(disposable : CompositeDisposable, db : AppDatabase, listener : FriendListeners){

        val flowable = db.friendDao().all()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable.add(flowable.subscribe {
            // Each emitted list goes through this check, so an empty table reaches the listener as
            // null rather than as an empty list.
            if (it.isNotEmpty()){
                listener.onGetAllFriends(it)
            }else{
                listener.onGetAllFriends(null)
            }
        })
    }

    /**
     * An error is only printed; it ends the subscription, so no later counts reach the listener.
     */
    fun getUnreadCount(disposable: CompositeDisposable, db : AppDatabase, friendId : Int, listener : FriendListeners){
        // Added to the caller's CompositeDisposable, so clearing it stops further counts from
        // reaching the listener. A friend row that is not stored gives no count.
        disposable.add(db.friendDao().getUnreadCount(friendId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { listener.onGetUnreadCount(it) }, Consumer { it.printStackTrace() }))
    }

    fun updateLastMessage(
        db: AppDatabase,
        lastMessage: String,
        createdAt: String,
        friendId : Int
    ) {

        // The DAO call runs on io, and its failures arrive in onError on the main thread. This
        // catch only sees exceptions thrown synchronously while the chain is built or subscribed.
        try {
            Completable
                .fromAction { db.friendDao().updateLastMessage(lastMessage, createdAt, friendId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    // The Disposable is ignored, so the update cannot be cancelled once
                    // subscribed.
                    override fun onSubscribe(d: Disposable) {}

                    override fun onComplete() {}

                    // A failed update is printed and not retried, and the caller is not told.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun updateUnreadCount(
        db: AppDatabase,
        unreadCount: Int,
        friendId : Int
    ) {
        // Follows the same pattern as updateLastMessage: the write runs on io and its errors are
        // printed in onError. The unread count is stored as given, with no range check on
        // unreadCount.
        try {
            Completable
                .fromAction { db.friendDao().updateUnreadCount(unreadCount, friendId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onComplete() {}

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun deleteAllFriend(db: AppDatabase){

        // Clears every friend row on the single-thread Scheduler. Because the subscription is not
        // kept, a read started through getAllFriends keeps running and sees the table change.
        Completable
            .fromAction { db.friendDao().delete() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }

    fun deleteFriend(db: AppDatabase, friendId : Int){

        // Only the row matching friendId is removed; an id with no row does nothing here.
        Completable
            .fromAction { db.friendDao().deleteFriend(friendId) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }

    /**
     * status is passed to the DAO unchanged. The error handling is the same as in the other update
     * methods: failures are printed and not reported to the caller.
     */
    fun updateBlockStatus(db: AppDatabase, status : Int, friendId: Int){
        try {
            Completable
                .fromAction { db.friendDao().updateBlockStatus(status, friendId) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : CompletableObserver {
                    override fun onSubscribe(d: Disposable) {}

                    override fun onComplete() {}

                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

}
