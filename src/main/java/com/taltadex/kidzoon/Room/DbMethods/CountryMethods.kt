/*
 * Runs the country table's insert, read and delete calls off the main thread with RxJava. Reads go
 * to a CountryListener on the main thread and are tied to the caller's CompositeDisposable;
 * inserts and deletes report nothing back.
 */
package com.taltadex.kidzoon.Room.DbMethods

import com.taltadex.kidzoon.Room.AppDatabase
import com.taltadex.kidzoon.Room.Listeners.CountryListener
import com.taltadex.kidzoon.models.Country
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

object CountryMethods {


    fun insertCountryList(db: AppDatabase, countryList: List<Country>) {

        // The insert starts when subscribe is called below; the Disposable is dropped, so nothing
        // can cancel it.
        val observable = Observable
            .fromCallable { db.countryDao().insert(countryList) }
            .doOnNext { }
            .doOnComplete { }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        observable.subscribe()

    }

    fun getAllCountries(disposable : CompositeDisposable, db : AppDatabase, listener : CountryListener){

        val flowable = db.countryDao().all()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

        disposable.add(flowable.subscribe {
            // An empty list reaches the listener as null, so listeners must treat null as no
            // countries.
            if (it.isNotEmpty()){
                listener.onGetAllCountries(it)
            }else{
                listener.onGetAllCountries(null)
            }
        })
    }


    fun deleteCountry(db: AppDatabase){

        // Runs on Schedulers.single(), not io, so it is not ordered against an insert still
        // pending on io.
        Completable
            .fromAction { db.countryDao().delete() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.single())
            .subscribe()
    }

}
