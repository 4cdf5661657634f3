/*
 * Maps Policy objects to rows of the policies table and back through Room, offering blocking and
 * coroutine-based insert, update, delete, clear and lookup operations. The constructor builds four
 * reusable statements that share the one RoomDatabase: an INSERT OR REPLACE writer, a delete by
 * id, an update by id and a whole-table delete. Every write runs its statement between
 * beginTransaction and endTransaction, marking success only after the statement returns, so an
 * exception rolls the change back. Every read binds its arguments into a pooled RoomSQLiteQuery,
 * resolves column indices by name, copies each row field by field into a new Policy, and closes
 * the cursor and releases the query in a finally block. The blocking methods assert they are not
 * inside a suspending transaction, while the Async ones hand the same work to
 * CoroutinesRoom.execute and finish through the given Continuation.
 */
package com.ru.autoins.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ru.autoins.model.Policy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of the abstract PolicyDao; every overridden method either drives one of the
 * adapters built in the constructor or runs its own SELECT and maps the cursor. The suppressed
 * unchecked and deprecation warnings come from the Room helper calls used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PolicyDao_Impl extends PolicyDao {
  // The database every adapter, shared statement and query in this class runs against; all
  // transactions are opened and closed on it, so any nested work joins the same connection's
  // transaction.
  private final RoomDatabase __db;

  // Writes a whole Policy with INSERT OR REPLACE; both insert overloads and insertAsync use it, so
  // they share one compiled statement and one binding order.
  private final EntityInsertionAdapter<Policy> __insertionAdapterOfPolicy;

  // Deletes the row whose id equals the Policy's id; delete and deleteAsync share it, and nothing
  // but id is read from the object passed in.
  private final EntityDeletionOrUpdateAdapter<Policy> __deletionAdapterOfPolicy;

  // Rewrites every column of the row whose id equals the Policy's id; update and updateAsync share
  // it and it reports how many rows changed.
  private final EntityDeletionOrUpdateAdapter<Policy> __updateAdapterOfPolicy;

  // Holds the parameterless whole-table delete used only by deleteAll; as a SharedSQLiteStatement
  // it is acquired and released around each use so the compiled statement can be reused.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Builds the four statement holders once per DAO instance; none of them touches the database
  // yet, each only keeps the RoomDatabase and supplies SQL plus a bind routine for when it is
  // first acquired.
  public PolicyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPolicy = new EntityInsertionAdapter<Policy>(__db) {
      @Override
      public String createQuery() {
        // Lists 32 columns against 32 placeholders; the bind method below must fill them by the
        // same position, so adding, removing or reordering a column means changing both together.
        // OR REPLACE means a row that breaks a uniqueness constraint replaces the conflicting row
        // instead of raising an error.
        return "INSERT OR REPLACE INTO `policies` (`policySerialKey`,`policyNumberKey`,`insurerName`,`policyStateSecret`,`dateCreate`,`dateAgreementCreate`,`dateActionBeg`,`dateActionEnd`,`period1Beg`,`period1End`,`period2Beg`,`period2End`,`period3Beg`,`period3End`,`licensePlate`,`vin`,`bodyNumber`,`chassisNumber`,`markCar`,`modelCar`,`policyId`,`policyState`,`policyStatusTUs\u0435`,`userId`,`policyName`,`isForFirstParticipant`,`isDisagreeWithVIN`,`isDisagreeWithBodyNumber`,`isDisagreeWithChassis`,`isDisagreeWithLicensePlate`,`lastUpdateDate`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Copies one Policy into the insert statement by 1-based position; nullable text fields go
      // in as SQL NULL when absent, booleans as 0 or 1, and id as a long.
      @Override
      public void bind(SupportSQLiteStatement stmt, Policy value) {
        // A null String cannot be passed to bindString, so each nullable text field is checked
        // first and bound as NULL instead; the same pattern repeats for every text column up to
        // index 31.
        if (value.getPolicySerialKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPolicySerialKey());
        }
        if (value.getPolicyNumberKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPolicyNumberKey());
        }
        if (value.getInsurerName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInsurerName());
        }
        // Booleans have no SQL type here and are stored as integers: true binds 1 and false binds
        // 0 at index 4. The readers below turn any nonzero value back into true.
        final int _tmp;
        _tmp = value.getPolicyStateSecret() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // Dates such as dateCreate are kept as text exactly as the Policy holds them; no parsing
        // or formatting happens on the way in or out.
        if (value.getDateCreate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDateCreate());
        }
        if (value.getDateAgreementCreate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDateAgreementCreate());
        }
        if (value.getDateActionBeg() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDateActionBeg());
        }
        if (value.getDateActionEnd() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDateActionEnd());
        }
        // The three period begin and end pairs occupy positions 9 through 14 in begin, end order;
        // swapping two binds would silently store one date in the other's column.
        if (value.getPeriod1Beg() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPeriod1Beg());
        }
        if (value.getPeriod1End() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPeriod1End());
        }
        if (value.getPeriod2Beg() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPeriod2Beg());
        }
        if (value.getPeriod2End() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getPeriod2End());
        }
        if (value.getPeriod3Beg() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPeriod3Beg());
        }
        if (value.getPeriod3End() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPeriod3End());
        }
        // Positions 15 to 20 carry the vehicle fields (plate, vin, body number, chassis number,
        // mark, model), each nullable and bound as text.
        if (value.getLicensePlate() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLicensePlate());
        }
        if (value.getVin() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getVin());
        }
        if (value.getBodyNumber() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getBodyNumber());
        }
        if (value.getChassisNumber() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getChassisNumber());
        }
        if (value.getMarkCar() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getMarkCar());
        }
        if (value.getModelCar() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getModelCar());
        }
        if (value.getPolicyId() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getPolicyId());
        }
        if (value.getPolicyState() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPolicyState());
        }
        if (value.getPolicyStatusTUsе() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getPolicyStatusTUsе());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getUserId());
        }
        if (value.getPolicyName() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getPolicyName());
        }
        // Positions 26 to 30 are the five boolean flags, each mapped to 1 or 0; for example
        // isDisagreeWithVIN set to true and every other flag false binds 0,1,0,0,0 across
        // positions 26 to 30.
        final int _tmp_1;
        _tmp_1 = value.isForFirstParticipant() ? 1 : 0;
        stmt.bindLong(26, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isDisagreeWithVIN() ? 1 : 0;
        stmt.bindLong(27, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDisagreeWithBodyNumber() ? 1 : 0;
        stmt.bindLong(28, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isDisagreeWithChassis() ? 1 : 0;
        stmt.bindLong(29, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isDisagreeWithLicensePlate() ? 1 : 0;
        stmt.bindLong(30, _tmp_5);
        if (value.getLastUpdateDate() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getLastUpdateDate());
        }
        // id is the last insert column; a null id is written as SQL NULL and the row's final id is
        // then whatever the table definition assigns, which insertAndReturnId reports back to the
        // callers.
        if (value.getId() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindLong(32, value.getId());
        }
      }
    };
    // Room's deletion adapter is reused for deletes; it runs this statement once per entity and
    // returns the summed count of affected rows.
    this.__deletionAdapterOfPolicy = new EntityDeletionOrUpdateAdapter<Policy>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, so two Policy objects with equal ids delete the same row
        // regardless of their other fields.
        return "DELETE FROM `policies` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Policy value) {
        // A null id binds NULL, and in SQL `id = NULL` is never true, so deleting a Policy without
        // an id removes nothing and reports 0 rows.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
      }
    };
    // Same adapter type as deletion, but with an UPDATE statement; handle returns how many rows
    // were changed, which updateAsync passes back.
    this.__updateAdapterOfPolicy = new EntityDeletionOrUpdateAdapter<Policy>(__db) {
      @Override
      public String createQuery() {
        // Has 33 placeholders: 32 SET values in the same order as the insert column list, then one
        // more for the WHERE id. OR ABORT makes a constraint violation fail this statement and
        // undo its change, and the exception leaves the surrounding transaction unmarked.
        return "UPDATE OR ABORT `policies` SET `policySerialKey` = ?,`policyNumberKey` = ?,`insurerName` = ?,`policyStateSecret` = ?,`dateCreate` = ?,`dateAgreementCreate` = ?,`dateActionBeg` = ?,`dateActionEnd` = ?,`period1Beg` = ?,`period1End` = ?,`period2Beg` = ?,`period2End` = ?,`period3Beg` = ?,`period3End` = ?,`licensePlate` = ?,`vin` = ?,`bodyNumber` = ?,`chassisNumber` = ?,`markCar` = ?,`modelCar` = ?,`policyId` = ?,`policyState` = ?,`policyStatusTUs\u0435` = ?,`userId` = ?,`policyName` = ?,`isForFirstParticipant` = ?,`isDisagreeWithVIN` = ?,`isDisagreeWithBodyNumber` = ?,`isDisagreeWithChassis` = ?,`isDisagreeWithLicensePlate` = ?,`lastUpdateDate` = ?,`id` = ? WHERE `id` = ?";
      }

      // Binds positions 1 to 32 exactly as the insert binder does and then repeats id at position
      // 33 for the WHERE clause, so any change to the column order must be mirrored in both
      // binders.
      @Override
      public void bind(SupportSQLiteStatement stmt, Policy value) {
        if (value.getPolicySerialKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPolicySerialKey());
        }
        if (value.getPolicyNumberKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getPolicyNumberKey());
        }
        if (value.getInsurerName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getInsurerName());
        }
        // Same 1/0 encoding as the insert path; if one side changed the encoding, rows written by
        // insert and by update would read back differently.
        final int _tmp;
        _tmp = value.getPolicyStateSecret() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getDateCreate() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDateCreate());
        }
        if (value.getDateAgreementCreate() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDateAgreementCreate());
        }
        if (value.getDateActionBeg() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDateActionBeg());
        }
        if (value.getDateActionEnd() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getDateActionEnd());
        }
        if (value.getPeriod1Beg() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPeriod1Beg());
        }
        if (value.getPeriod1End() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getPeriod1End());
        }
        if (value.getPeriod2Beg() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getPeriod2Beg());
        }
        if (value.getPeriod2End() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getPeriod2End());
        }
        if (value.getPeriod3Beg() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPeriod3Beg());
        }
        if (value.getPeriod3End() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getPeriod3End());
        }
        if (value.getLicensePlate() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getLicensePlate());
        }
        if (value.getVin() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getVin());
        }
        if (value.getBodyNumber() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getBodyNumber());
        }
        if (value.getChassisNumber() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getChassisNumber());
        }
        if (value.getMarkCar() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getMarkCar());
        }
        if (value.getModelCar() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getModelCar());
        }
        if (value.getPolicyId() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getPolicyId());
        }
        if (value.getPolicyState() == null) {
          stmt.bindNull(22);
        } else {
          stmt.bindString(22, value.getPolicyState());
        }
        if (value.getPolicyStatusTUsе() == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.getPolicyStatusTUsе());
        }
        if (value.getUserId() == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, value.getUserId());
        }
        if (value.getPolicyName() == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, value.getPolicyName());
        }
        final int _tmp_1;
        _tmp_1 = value.isForFirstParticipant() ? 1 : 0;
        stmt.bindLong(26, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isDisagreeWithVIN() ? 1 : 0;
        stmt.bindLong(27, _tmp_2);
        final int _tmp_3;
        _tmp_3 = value.isDisagreeWithBodyNumber() ? 1 : 0;
        stmt.bindLong(28, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.isDisagreeWithChassis() ? 1 : 0;
        stmt.bindLong(29, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.isDisagreeWithLicensePlate() ? 1 : 0;
        stmt.bindLong(30, _tmp_5);
        if (value.getLastUpdateDate() == null) {
          stmt.bindNull(31);
        } else {
          stmt.bindString(31, value.getLastUpdateDate());
        }
        // Position 32 sets the id column to the object's own id; with id 7 the statement becomes
        // SET ... id = 7 WHERE id = 7, so the key is rewritten to its existing value and no other
        // row is touched.
        if (value.getId() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindLong(32, value.getId());
        }
        // Position 33 selects the target row; a null id binds NULL here, the WHERE clause then
        // matches no row, and the update changes nothing and reports 0.
        if (value.getId() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindLong(33, value.getId());
        }
      }
    };
    // The table-wide delete needs no bound arguments, so only createQuery is overridden.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause: every row in policies is removed, for every user.
        final String _query = "delete from policies";
        return _query;
      }
    };
  }

  // Inserts one Policy and returns the row id the insertion adapter reports for it; the result is
  // only returned after setTransactionSuccessful, so a failure throws instead of returning.
  @Override
  public long insert(final Policy obj) {
    // Throws if called from inside a coroutine-based (suspending) Room transaction, where a
    // blocking call like this one must not run; it is checked before any transaction is opened.
    __db.assertNotSuspendingTransaction();
    // beginTransaction, then setTransactionSuccessful, then endTransaction in finally: if the
    // insert throws, success is never marked and endTransaction rolls the insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfPolicy.insertAndReturnId(obj);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  // Inserts any number of Policy objects inside one transaction, so either all are written or, if
  // one throws, none are; an empty array commits an empty transaction and writes nothing.
  @Override
  public void insert(final Policy... obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter binds and executes the shared statement once per element, reusing the compiled
      // INSERT OR REPLACE for each; a later element can replace a row an earlier one just wrote if
      // they conflict.
      __insertionAdapterOfPolicy.insert(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Coroutine form of single insert; returns what CoroutinesRoom.execute returns and delivers the
  // new row id to the continuation.
  @Override
  public Object insertAsync(final Policy obj, final Continuation<? super Long> continuation) {
    // The true flag asks Room to run the callable as a transaction-context write, so it does not
    // run on the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        // The explicit transaction inside the callable keeps the same success-then-end rule as the
        // blocking insert; there is no assertNotSuspendingTransaction here because this path is
        // itself driven by the coroutine machinery.
        __db.beginTransaction();
        try {
          long _result = __insertionAdapterOfPolicy.insertAndReturnId(obj);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes the row matched by obj's id and ignores the affected-row count, so callers cannot tell
  // whether a row existed.
  @Override
  public void delete(final Policy obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds only the id; other fields of obj are not compared, so a stale object with the
      // right id still deletes the current row.
      __deletionAdapterOfPolicy.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Coroutine delete; resumes the continuation with Unit once the transaction ends, giving no row
  // count either.
  @Override
  public Object deleteAsync(final Policy obj, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __deletionAdapterOfPolicy.handle(obj);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is returned because the Callable must produce a value even though the
          // suspend function has no meaningful result.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Blocking update of the row with obj's id; the changed-row count from handle is dropped here,
  // unlike in updateAsync.
  @Override
  public void update(final Policy obj) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Writes all 32 columns from obj, so fields the caller left null overwrite stored values
      // with NULL rather than keeping them.
      __updateAdapterOfPolicy.handle(obj);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Coroutine update that resumes with the number of rows changed: 1 when a row with obj's id
  // exists, 0 when none does or the id is null.
  @Override
  public Object updateAsync(final Policy obj, final Continuation<? super Integer> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        __db.beginTransaction();
        try {
          // The running total starts at 0 and receives the single handle result; with one entity
          // it equals that result.
          int _total = 0;
          _total += __updateAdapterOfPolicy.handle(obj);
          __db.setTransactionSuccessful();
          return _total;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Empties the policies table in one transaction; it runs the shared statement from the
  // constructor and returns nothing.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquiring before beginTransaction means a failed acquire leaves no transaction open; the
    // statement is released only after endTransaction, in finally, so it returns to the holder
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The removed-row count returned here is discarded; clearing an already empty table succeeds
      // quietly.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Returns the first row whose policyId column equals the argument, mapped to a Policy, or null
  // when none matches.
  @Override
  public Policy getPolicyWithId(final String policyId) {
    // No ORDER BY: if several rows share the same policyId, which one comes first is left to
    // SQLite, and only that one is returned.
    final String _sql = "SELECT * FROM policies WHERE policyId = ?";
    // Takes a query object with room for one argument from Room's pool; it must be released after
    // use, which the finally block below does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null policyId binds NULL, and `policyId = NULL` is never true in SQL, so a null argument
    // always yields a null result rather than rows whose policyId is NULL.
    if (policyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, policyId);
    }
    // The check sits after binding but before the query runs, so calling this from inside a
    // suspending transaction fails before any cursor is opened.
    __db.assertNotSuspendingTransaction();
    // Runs the bound query directly on the calling thread; the false argument leaves the cursor
    // uncopied and the null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column's index is looked up once by name before any row is read; a column missing
      // from the result makes this throw before mapping starts, and SELECT * means every entity
      // column should be present.
      final int _cursorIndexOfPolicySerialKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policySerialKey");
      final int _cursorIndexOfPolicyNumberKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policyNumberKey");
      final int _cursorIndexOfInsurerName = CursorUtil.getColumnIndexOrThrow(_cursor, "insurerName");
      final int _cursorIndexOfPolicyStateSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStateSecret");
      final int _cursorIndexOfDateCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreate");
      final int _cursorIndexOfDateAgreementCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAgreementCreate");
      final int _cursorIndexOfDateActionBeg = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionBeg");
      final int _cursorIndexOfDateActionEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionEnd");
      final int _cursorIndexOfPeriod1Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period1Beg");
      final int _cursorIndexOfPeriod1End = CursorUtil.getColumnIndexOrThrow(_cursor, "period1End");
      final int _cursorIndexOfPeriod2Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period2Beg");
      final int _cursorIndexOfPeriod2End = CursorUtil.getColumnIndexOrThrow(_cursor, "period2End");
      final int _cursorIndexOfPeriod3Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period3Beg");
      final int _cursorIndexOfPeriod3End = CursorUtil.getColumnIndexOrThrow(_cursor, "period3End");
      final int _cursorIndexOfLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlate");
      final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
      final int _cursorIndexOfBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyNumber");
      final int _cursorIndexOfChassisNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "chassisNumber");
      final int _cursorIndexOfMarkCar = CursorUtil.getColumnIndexOrThrow(_cursor, "markCar");
      final int _cursorIndexOfModelCar = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCar");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policyId");
      final int _cursorIndexOfPolicyState = CursorUtil.getColumnIndexOrThrow(_cursor, "policyState");
      final int _cursorIndexOfPolicyStatusTUsе = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStatusTUs\u0435");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPolicyName = CursorUtil.getColumnIndexOrThrow(_cursor, "policyName");
      final int _cursorIndexOfIsForFirstParticipant = CursorUtil.getColumnIndexOrThrow(_cursor, "isForFirstParticipant");
      final int _cursorIndexOfIsDisagreeWithVIN = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithVIN");
      final int _cursorIndexOfIsDisagreeWithBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithBodyNumber");
      final int _cursorIndexOfIsDisagreeWithChassis = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithChassis");
      final int _cursorIndexOfIsDisagreeWithLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithLicensePlate");
      final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // Declared final and assigned in both branches below, so the method returns either a fully
      // built Policy or null, never a half-filled object.
      final Policy _result;
      // moveToFirst returns false on an empty result, which selects the null branch; otherwise
      // only the first row is mapped and any further matches are ignored.
      if(_cursor.moveToFirst()) {
        // Each nullable text column is tested with isNull before getString, so a stored NULL
        // becomes a Java null instead of depending on what getString returns for NULL.
        final String _tmpPolicySerialKey;
        if (_cursor.isNull(_cursorIndexOfPolicySerialKey)) {
          _tmpPolicySerialKey = null;
        } else {
          _tmpPolicySerialKey = _cursor.getString(_cursorIndexOfPolicySerialKey);
        }
        final String _tmpPolicyNumberKey;
        if (_cursor.isNull(_cursorIndexOfPolicyNumberKey)) {
          _tmpPolicyNumberKey = null;
        } else {
          _tmpPolicyNumberKey = _cursor.getString(_cursorIndexOfPolicyNumberKey);
        }
        final String _tmpInsurerName;
        if (_cursor.isNull(_cursorIndexOfInsurerName)) {
          _tmpInsurerName = null;
        } else {
          _tmpInsurerName = _cursor.getString(_cursorIndexOfInsurerName);
        }
        // Flags are read with getInt and compared with 0: a stored 1 gives true, 0 gives false,
        // and any other nonzero integer also gives true.
        final boolean _tmpPolicyStateSecret;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPolicyStateSecret);
        _tmpPolicyStateSecret = _tmp != 0;
        final String _tmpDateCreate;
        if (_cursor.isNull(_cursorIndexOfDateCreate)) {
          _tmpDateCreate = null;
        } else {
          _tmpDateCreate = _cursor.getString(_cursorIndexOfDateCreate);
        }
        final String _tmpDateAgreementCreate;
        if (_cursor.isNull(_cursorIndexOfDateAgreementCreate)) {
          _tmpDateAgreementCreate = null;
        } else {
          _tmpDateAgreementCreate = _cursor.getString(_cursorIndexOfDateAgreementCreate);
        }
        final String _tmpDateActionBeg;
        if (_cursor.isNull(_cursorIndexOfDateActionBeg)) {
          _tmpDateActionBeg = null;
        } else {
          _tmpDateActionBeg = _cursor.getString(_cursorIndexOfDateActionBeg);
        }
        final String _tmpDateActionEnd;
        if (_cursor.isNull(_cursorIndexOfDateActionEnd)) {
          _tmpDateActionEnd = null;
        } else {
          _tmpDateActionEnd = _cursor.getString(_cursorIndexOfDateActionEnd);
        }
        final String _tmpPeriod1Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod1Beg)) {
          _tmpPeriod1Beg = null;
        } else {
          _tmpPeriod1Beg = _cursor.getString(_cursorIndexOfPeriod1Beg);
        }
        final String _tmpPeriod1End;
        if (_cursor.isNull(_cursorIndexOfPeriod1End)) {
          _tmpPeriod1End = null;
        } else {
          _tmpPeriod1End = _cursor.getString(_cursorIndexOfPeriod1End);
        }
        final String _tmpPeriod2Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod2Beg)) {
          _tmpPeriod2Beg = null;
        } else {
          _tmpPeriod2Beg = _cursor.getString(_cursorIndexOfPeriod2Beg);
        }
        final String _tmpPeriod2End;
        if (_cursor.isNull(_cursorIndexOfPeriod2End)) {
          _tmpPeriod2End = null;
        } else {
          _tmpPeriod2End = _cursor.getString(_cursorIndexOfPeriod2End);
        }
        final String _tmpPeriod3Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod3Beg)) {
          _tmpPeriod3Beg = null;
        } else {
          _tmpPeriod3Beg = _cursor.getString(_cursorIndexOfPeriod3Beg);
        }
        final String _tmpPeriod3End;
        if (_cursor.isNull(_cursorIndexOfPeriod3End)) {
          _tmpPeriod3End = null;
        } else {
          _tmpPeriod3End = _cursor.getString(_cursorIndexOfPeriod3End);
        }
        // Vehicle identification fields come back as raw text; no trimming or case change is
        // applied, so lookups elsewhere see exactly what was stored.
        final String _tmpLicensePlate;
        if (_cursor.isNull(_cursorIndexOfLicensePlate)) {
          _tmpLicensePlate = null;
        } else {
          _tmpLicensePlate = _cursor.getString(_cursorIndexOfLicensePlate);
        }
        final String _tmpVin;
        if (_cursor.isNull(_cursorIndexOfVin)) {
          _tmpVin = null;
        } else {
          _tmpVin = _cursor.getString(_cursorIndexOfVin);
        }
        final String _tmpBodyNumber;
        if (_cursor.isNull(_cursorIndexOfBodyNumber)) {
          _tmpBodyNumber = null;
        } else {
          _tmpBodyNumber = _cursor.getString(_cursorIndexOfBodyNumber);
        }
        final String _tmpChassisNumber;
        if (_cursor.isNull(_cursorIndexOfChassisNumber)) {
          _tmpChassisNumber = null;
        } else {
          _tmpChassisNumber = _cursor.getString(_cursorIndexOfChassisNumber);
        }
        final String _tmpMarkCar;
        if (_cursor.isNull(_cursorIndexOfMarkCar)) {
          _tmpMarkCar = null;
        } else {
          _tmpMarkCar = _cursor.getString(_cursorIndexOfMarkCar);
        }
        final String _tmpModelCar;
        if (_cursor.isNull(_cursorIndexOfModelCar)) {
          _tmpModelCar = null;
        } else {
          _tmpModelCar = _cursor.getString(_cursorIndexOfModelCar);
        }
        final String _tmpPolicyId;
        if (_cursor.isNull(_cursorIndexOfPolicyId)) {
          _tmpPolicyId = null;
        } else {
          _tmpPolicyId = _cursor.getString(_cursorIndexOfPolicyId);
        }
        final String _tmpPolicyState;
        if (_cursor.isNull(_cursorIndexOfPolicyState)) {
          _tmpPolicyState = null;
        } else {
          _tmpPolicyState = _cursor.getString(_cursorIndexOfPolicyState);
        }
        final String _tmpPolicyStatusTUsе;
        if (_cursor.isNull(_cursorIndexOfPolicyStatusTUsе)) {
          _tmpPolicyStatusTUsе = null;
        } else {
          _tmpPolicyStatusTUsе = _cursor.getString(_cursorIndexOfPolicyStatusTUsе);
        }
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpPolicyName;
        if (_cursor.isNull(_cursorIndexOfPolicyName)) {
          _tmpPolicyName = null;
        } else {
          _tmpPolicyName = _cursor.getString(_cursorIndexOfPolicyName);
        }
        // The five participant and disagreement flags follow the same nonzero-is-true rule, one
        // temporary int each, read from the indices resolved before the row was read.
        final boolean _tmpIsForFirstParticipant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsForFirstParticipant);
        _tmpIsForFirstParticipant = _tmp_1 != 0;
        final boolean _tmpIsDisagreeWithVIN;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDisagreeWithVIN);
        _tmpIsDisagreeWithVIN = _tmp_2 != 0;
        final boolean _tmpIsDisagreeWithBodyNumber;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsDisagreeWithBodyNumber);
        _tmpIsDisagreeWithBodyNumber = _tmp_3 != 0;
        final boolean _tmpIsDisagreeWithChassis;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsDisagreeWithChassis);
        _tmpIsDisagreeWithChassis = _tmp_4 != 0;
        final boolean _tmpIsDisagreeWithLicensePlate;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDisagreeWithLicensePlate);
        _tmpIsDisagreeWithLicensePlate = _tmp_5 != 0;
        final String _tmpLastUpdateDate;
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmpLastUpdateDate = null;
        } else {
          _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
        }
        // The constructor takes the first 31 columns in table order and not the id; the id is
        // filled in separately below, so adding a constructor parameter means extending this
        // argument list in every reader.
        _result = new Policy(_tmpPolicySerialKey,_tmpPolicyNumberKey,_tmpInsurerName,_tmpPolicyStateSecret,_tmpDateCreate,_tmpDateAgreementCreate,_tmpDateActionBeg,_tmpDateActionEnd,_tmpPeriod1Beg,_tmpPeriod1End,_tmpPeriod2Beg,_tmpPeriod2End,_tmpPeriod3Beg,_tmpPeriod3End,_tmpLicensePlate,_tmpVin,_tmpBodyNumber,_tmpChassisNumber,_tmpMarkCar,_tmpModelCar,_tmpPolicyId,_tmpPolicyState,_tmpPolicyStatusTUsе,_tmpUserId,_tmpPolicyName,_tmpIsForFirstParticipant,_tmpIsDisagreeWithVIN,_tmpIsDisagreeWithBodyNumber,_tmpIsDisagreeWithChassis,_tmpIsDisagreeWithLicensePlate,_tmpLastUpdateDate);
        // id is read as an int and boxed; a NULL id stays null rather than becoming 0, keeping it
        // distinguishable from a real id.
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        // setId runs after construction, so the Policy briefly exists without its id; nothing else
        // reads it in between.
        _result.setId(_tmpId);
      } else {
        // An empty result yields null rather than an exception, so callers must check for null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Coroutine form of getPolicyWithId; resumes the continuation with the mapped Policy or null
  // under the same first-row and null-argument rules.
  @Override
  public Object getPolicyWithIdAsync(final String policyId,
      final Continuation<? super Policy> continuation) {
    final String _sql = "SELECT * FROM policies WHERE policyId = ?";
    // The query is acquired and bound on the calling thread, then handed to the callable; the
    // release happens inside the callable's finally once the read has run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (policyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, policyId);
    }
    // Creates a cancellation signal that CoroutinesRoom.execute receives alongside the callable;
    // DBUtil.query below is still given null for its own signal argument.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks this as a plain read rather than a transaction, so the callable runs
    // without beginTransaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Policy>() {
      @Override
      public Policy call() throws Exception {
        // Executes on whatever thread Room's coroutine dispatch selects, not the caller's, so no
        // assertNotSuspendingTransaction guard is needed here.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are resolved inside the callable because the cursor only exists there; a
          // missing column throws inside the coroutine and surfaces through the continuation.
          final int _cursorIndexOfPolicySerialKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policySerialKey");
          final int _cursorIndexOfPolicyNumberKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policyNumberKey");
          final int _cursorIndexOfInsurerName = CursorUtil.getColumnIndexOrThrow(_cursor, "insurerName");
          final int _cursorIndexOfPolicyStateSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStateSecret");
          final int _cursorIndexOfDateCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreate");
          final int _cursorIndexOfDateAgreementCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAgreementCreate");
          final int _cursorIndexOfDateActionBeg = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionBeg");
          final int _cursorIndexOfDateActionEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionEnd");
          final int _cursorIndexOfPeriod1Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period1Beg");
          final int _cursorIndexOfPeriod1End = CursorUtil.getColumnIndexOrThrow(_cursor, "period1End");
          final int _cursorIndexOfPeriod2Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period2Beg");
          final int _cursorIndexOfPeriod2End = CursorUtil.getColumnIndexOrThrow(_cursor, "period2End");
          final int _cursorIndexOfPeriod3Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period3Beg");
          final int _cursorIndexOfPeriod3End = CursorUtil.getColumnIndexOrThrow(_cursor, "period3End");
          final int _cursorIndexOfLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlate");
          final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
          final int _cursorIndexOfBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyNumber");
          final int _cursorIndexOfChassisNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "chassisNumber");
          final int _cursorIndexOfMarkCar = CursorUtil.getColumnIndexOrThrow(_cursor, "markCar");
          final int _cursorIndexOfModelCar = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCar");
          final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policyId");
          final int _cursorIndexOfPolicyState = CursorUtil.getColumnIndexOrThrow(_cursor, "policyState");
          final int _cursorIndexOfPolicyStatusTUsе = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStatusTUs\u0435");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfPolicyName = CursorUtil.getColumnIndexOrThrow(_cursor, "policyName");
          final int _cursorIndexOfIsForFirstParticipant = CursorUtil.getColumnIndexOrThrow(_cursor, "isForFirstParticipant");
          final int _cursorIndexOfIsDisagreeWithVIN = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithVIN");
          final int _cursorIndexOfIsDisagreeWithBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithBodyNumber");
          final int _cursorIndexOfIsDisagreeWithChassis = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithChassis");
          final int _cursorIndexOfIsDisagreeWithLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithLicensePlate");
          final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final Policy _result;
          // Same single-row rule as the blocking version: the first row is mapped, the rest
          // ignored, and an empty cursor gives null.
          if(_cursor.moveToFirst()) {
            final String _tmpPolicySerialKey;
            if (_cursor.isNull(_cursorIndexOfPolicySerialKey)) {
              _tmpPolicySerialKey = null;
            } else {
              _tmpPolicySerialKey = _cursor.getString(_cursorIndexOfPolicySerialKey);
            }
            final String _tmpPolicyNumberKey;
            if (_cursor.isNull(_cursorIndexOfPolicyNumberKey)) {
              _tmpPolicyNumberKey = null;
            } else {
              _tmpPolicyNumberKey = _cursor.getString(_cursorIndexOfPolicyNumberKey);
            }
            final String _tmpInsurerName;
            if (_cursor.isNull(_cursorIndexOfInsurerName)) {
              _tmpInsurerName = null;
            } else {
              _tmpInsurerName = _cursor.getString(_cursorIndexOfInsurerName);
            }
            // The 0/1 flag from column policyStateSecret is decoded the same way as in the
            // blocking reader; both must agree with the 1/0 encoding in the binders.
            final boolean _tmpPolicyStateSecret;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPolicyStateSecret);
            _tmpPolicyStateSecret = _tmp != 0;
            final String _tmpDateCreate;
            if (_cursor.isNull(_cursorIndexOfDateCreate)) {
              _tmpDateCreate = null;
            } else {
              _tmpDateCreate = _cursor.getString(_cursorIndexOfDateCreate);
            }
            final String _tmpDateAgreementCreate;
            if (_cursor.isNull(_cursorIndexOfDateAgreementCreate)) {
              _tmpDateAgreementCreate = null;
            } else {
              _tmpDateAgreementCreate = _cursor.getString(_cursorIndexOfDateAgreementCreate);
            }
            final String _tmpDateActionBeg;
            if (_cursor.isNull(_cursorIndexOfDateActionBeg)) {
              _tmpDateActionBeg = null;
            } else {
              _tmpDateActionBeg = _cursor.getString(_cursorIndexOfDateActionBeg);
            }
            final String _tmpDateActionEnd;
            if (_cursor.isNull(_cursorIndexOfDateActionEnd)) {
              _tmpDateActionEnd = null;
            } else {
              _tmpDateActionEnd = _cursor.getString(_cursorIndexOfDateActionEnd);
            }
            final String _tmpPeriod1Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod1Beg)) {
              _tmpPeriod1Beg = null;
            } else {
              _tmpPeriod1Beg = _cursor.getString(_cursorIndexOfPeriod1Beg);
            }
            final String _tmpPeriod1End;
            if (_cursor.isNull(_cursorIndexOfPeriod1End)) {
              _tmpPeriod1End = null;
            } else {
              _tmpPeriod1End = _cursor.getString(_cursorIndexOfPeriod1End);
            }
            final String _tmpPeriod2Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod2Beg)) {
              _tmpPeriod2Beg = null;
            } else {
              _tmpPeriod2Beg = _cursor.getString(_cursorIndexOfPeriod2Beg);
            }
            final String _tmpPeriod2End;
            if (_cursor.isNull(_cursorIndexOfPeriod2End)) {
              _tmpPeriod2End = null;
            } else {
              _tmpPeriod2End = _cursor.getString(_cursorIndexOfPeriod2End);
            }
            final String _tmpPeriod3Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod3Beg)) {
              _tmpPeriod3Beg = null;
            } else {
              _tmpPeriod3Beg = _cursor.getString(_cursorIndexOfPeriod3Beg);
            }
            final String _tmpPeriod3End;
            if (_cursor.isNull(_cursorIndexOfPeriod3End)) {
              _tmpPeriod3End = null;
            } else {
              _tmpPeriod3End = _cursor.getString(_cursorIndexOfPeriod3End);
            }
            final String _tmpLicensePlate;
            if (_cursor.isNull(_cursorIndexOfLicensePlate)) {
              _tmpLicensePlate = null;
            } else {
              _tmpLicensePlate = _cursor.getString(_cursorIndexOfLicensePlate);
            }
            final String _tmpVin;
            if (_cursor.isNull(_cursorIndexOfVin)) {
              _tmpVin = null;
            } else {
              _tmpVin = _cursor.getString(_cursorIndexOfVin);
            }
            final String _tmpBodyNumber;
            if (_cursor.isNull(_cursorIndexOfBodyNumber)) {
              _tmpBodyNumber = null;
            } else {
              _tmpBodyNumber = _cursor.getString(_cursorIndexOfBodyNumber);
            }
            final String _tmpChassisNumber;
            if (_cursor.isNull(_cursorIndexOfChassisNumber)) {
              _tmpChassisNumber = null;
            } else {
              _tmpChassisNumber = _cursor.getString(_cursorIndexOfChassisNumber);
            }
            final String _tmpMarkCar;
            if (_cursor.isNull(_cursorIndexOfMarkCar)) {
              _tmpMarkCar = null;
            } else {
              _tmpMarkCar = _cursor.getString(_cursorIndexOfMarkCar);
            }
            final String _tmpModelCar;
            if (_cursor.isNull(_cursorIndexOfModelCar)) {
              _tmpModelCar = null;
            } else {
              _tmpModelCar = _cursor.getString(_cursorIndexOfModelCar);
            }
            final String _tmpPolicyId;
            if (_cursor.isNull(_cursorIndexOfPolicyId)) {
              _tmpPolicyId = null;
            } else {
              _tmpPolicyId = _cursor.getString(_cursorIndexOfPolicyId);
            }
            final String _tmpPolicyState;
            if (_cursor.isNull(_cursorIndexOfPolicyState)) {
              _tmpPolicyState = null;
            } else {
              _tmpPolicyState = _cursor.getString(_cursorIndexOfPolicyState);
            }
            final String _tmpPolicyStatusTUsе;
            if (_cursor.isNull(_cursorIndexOfPolicyStatusTUsе)) {
              _tmpPolicyStatusTUsе = null;
            } else {
              _tmpPolicyStatusTUsе = _cursor.getString(_cursorIndexOfPolicyStatusTUsе);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpPolicyName;
            if (_cursor.isNull(_cursorIndexOfPolicyName)) {
              _tmpPolicyName = null;
            } else {
              _tmpPolicyName = _cursor.getString(_cursorIndexOfPolicyName);
            }
            final boolean _tmpIsForFirstParticipant;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsForFirstParticipant);
            _tmpIsForFirstParticipant = _tmp_1 != 0;
            final boolean _tmpIsDisagreeWithVIN;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDisagreeWithVIN);
            _tmpIsDisagreeWithVIN = _tmp_2 != 0;
            final boolean _tmpIsDisagreeWithBodyNumber;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDisagreeWithBodyNumber);
            _tmpIsDisagreeWithBodyNumber = _tmp_3 != 0;
            final boolean _tmpIsDisagreeWithChassis;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDisagreeWithChassis);
            _tmpIsDisagreeWithChassis = _tmp_4 != 0;
            final boolean _tmpIsDisagreeWithLicensePlate;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDisagreeWithLicensePlate);
            _tmpIsDisagreeWithLicensePlate = _tmp_5 != 0;
            final String _tmpLastUpdateDate;
            if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
              _tmpLastUpdateDate = null;
            } else {
              _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
            }
            // Same 31-argument construction as the blocking reader; the two copies must be kept in
            // step with the Policy constructor.
            _result = new Policy(_tmpPolicySerialKey,_tmpPolicyNumberKey,_tmpInsurerName,_tmpPolicyStateSecret,_tmpDateCreate,_tmpDateAgreementCreate,_tmpDateActionBeg,_tmpDateActionEnd,_tmpPeriod1Beg,_tmpPeriod1End,_tmpPeriod2Beg,_tmpPeriod2End,_tmpPeriod3Beg,_tmpPeriod3End,_tmpLicensePlate,_tmpVin,_tmpBodyNumber,_tmpChassisNumber,_tmpMarkCar,_tmpModelCar,_tmpPolicyId,_tmpPolicyState,_tmpPolicyStatusTUsе,_tmpUserId,_tmpPolicyName,_tmpIsForFirstParticipant,_tmpIsDisagreeWithVIN,_tmpIsDisagreeWithBodyNumber,_tmpIsDisagreeWithChassis,_tmpIsDisagreeWithLicensePlate,_tmpLastUpdateDate);
            // A NULL id is carried through as null; setId is still called, so the object's id is
            // always the stored value, null included.
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          // The returned value becomes the result the continuation resumes with.
          return _result;
        } finally {
          // Runs even if mapping throws, so the pooled query is always handed back after the read
          // completes.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Finds a policy by the serial and number pair only, without a user filter, so with several
  // users it can return another user's row; the async variant adds a userId condition.
  @Override
  public Policy getPolicyWithSerialAndNumber(final String policySerialKey,
      final String policyNumberKey) {
    // Both conditions must hold; a null in either argument binds NULL and makes the match
    // impossible, so the result is null.
    final String _sql = "SELECT * FROM policies WHERE policySerialKey = ? AND policyNumberKey = ?";
    // Sized for two arguments; the positions bound below are 1 for serial and 2 for number and
    // must match the placeholder order in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (policySerialKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, policySerialKey);
    }
    // The argument index is reset by hand for each parameter; an off-by-one here would bind the
    // number into the serial placeholder.
    _argIndex = 2;
    if (policyNumberKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, policyNumberKey);
    }
    // Checked after binding, before querying, as in the other blocking reads.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column lookups are identical to the other readers because SELECT * returns the whole
      // entity; a schema change must be reflected in every reader.
      final int _cursorIndexOfPolicySerialKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policySerialKey");
      final int _cursorIndexOfPolicyNumberKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policyNumberKey");
      final int _cursorIndexOfInsurerName = CursorUtil.getColumnIndexOrThrow(_cursor, "insurerName");
      final int _cursorIndexOfPolicyStateSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStateSecret");
      final int _cursorIndexOfDateCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreate");
      final int _cursorIndexOfDateAgreementCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAgreementCreate");
      final int _cursorIndexOfDateActionBeg = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionBeg");
      final int _cursorIndexOfDateActionEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionEnd");
      final int _cursorIndexOfPeriod1Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period1Beg");
      final int _cursorIndexOfPeriod1End = CursorUtil.getColumnIndexOrThrow(_cursor, "period1End");
      final int _cursorIndexOfPeriod2Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period2Beg");
      final int _cursorIndexOfPeriod2End = CursorUtil.getColumnIndexOrThrow(_cursor, "period2End");
      final int _cursorIndexOfPeriod3Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period3Beg");
      final int _cursorIndexOfPeriod3End = CursorUtil.getColumnIndexOrThrow(_cursor, "period3End");
      final int _cursorIndexOfLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlate");
      final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
      final int _cursorIndexOfBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyNumber");
      final int _cursorIndexOfChassisNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "chassisNumber");
      final int _cursorIndexOfMarkCar = CursorUtil.getColumnIndexOrThrow(_cursor, "markCar");
      final int _cursorIndexOfModelCar = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCar");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policyId");
      final int _cursorIndexOfPolicyState = CursorUtil.getColumnIndexOrThrow(_cursor, "policyState");
      final int _cursorIndexOfPolicyStatusTUsе = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStatusTUs\u0435");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPolicyName = CursorUtil.getColumnIndexOrThrow(_cursor, "policyName");
      final int _cursorIndexOfIsForFirstParticipant = CursorUtil.getColumnIndexOrThrow(_cursor, "isForFirstParticipant");
      final int _cursorIndexOfIsDisagreeWithVIN = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithVIN");
      final int _cursorIndexOfIsDisagreeWithBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithBodyNumber");
      final int _cursorIndexOfIsDisagreeWithChassis = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithChassis");
      final int _cursorIndexOfIsDisagreeWithLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithLicensePlate");
      final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final Policy _result;
      // If the pair appears on more than one row, only the first row SQLite returns is mapped.
      if(_cursor.moveToFirst()) {
        final String _tmpPolicySerialKey;
        if (_cursor.isNull(_cursorIndexOfPolicySerialKey)) {
          _tmpPolicySerialKey = null;
        } else {
          _tmpPolicySerialKey = _cursor.getString(_cursorIndexOfPolicySerialKey);
        }
        final String _tmpPolicyNumberKey;
        if (_cursor.isNull(_cursorIndexOfPolicyNumberKey)) {
          _tmpPolicyNumberKey = null;
        } else {
          _tmpPolicyNumberKey = _cursor.getString(_cursorIndexOfPolicyNumberKey);
        }
        final String _tmpInsurerName;
        if (_cursor.isNull(_cursorIndexOfInsurerName)) {
          _tmpInsurerName = null;
        } else {
          _tmpInsurerName = _cursor.getString(_cursorIndexOfInsurerName);
        }
        // Decodes policyStateSecret with the nonzero-is-true rule.
        final boolean _tmpPolicyStateSecret;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPolicyStateSecret);
        _tmpPolicyStateSecret = _tmp != 0;
        final String _tmpDateCreate;
        if (_cursor.isNull(_cursorIndexOfDateCreate)) {
          _tmpDateCreate = null;
        } else {
          _tmpDateCreate = _cursor.getString(_cursorIndexOfDateCreate);
        }
        final String _tmpDateAgreementCreate;
        if (_cursor.isNull(_cursorIndexOfDateAgreementCreate)) {
          _tmpDateAgreementCreate = null;
        } else {
          _tmpDateAgreementCreate = _cursor.getString(_cursorIndexOfDateAgreementCreate);
        }
        final String _tmpDateActionBeg;
        if (_cursor.isNull(_cursorIndexOfDateActionBeg)) {
          _tmpDateActionBeg = null;
        } else {
          _tmpDateActionBeg = _cursor.getString(_cursorIndexOfDateActionBeg);
        }
        final String _tmpDateActionEnd;
        if (_cursor.isNull(_cursorIndexOfDateActionEnd)) {
          _tmpDateActionEnd = null;
        } else {
          _tmpDateActionEnd = _cursor.getString(_cursorIndexOfDateActionEnd);
        }
        final String _tmpPeriod1Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod1Beg)) {
          _tmpPeriod1Beg = null;
        } else {
          _tmpPeriod1Beg = _cursor.getString(_cursorIndexOfPeriod1Beg);
        }
        final String _tmpPeriod1End;
        if (_cursor.isNull(_cursorIndexOfPeriod1End)) {
          _tmpPeriod1End = null;
        } else {
          _tmpPeriod1End = _cursor.getString(_cursorIndexOfPeriod1End);
        }
        final String _tmpPeriod2Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod2Beg)) {
          _tmpPeriod2Beg = null;
        } else {
          _tmpPeriod2Beg = _cursor.getString(_cursorIndexOfPeriod2Beg);
        }
        final String _tmpPeriod2End;
        if (_cursor.isNull(_cursorIndexOfPeriod2End)) {
          _tmpPeriod2End = null;
        } else {
          _tmpPeriod2End = _cursor.getString(_cursorIndexOfPeriod2End);
        }
        final String _tmpPeriod3Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod3Beg)) {
          _tmpPeriod3Beg = null;
        } else {
          _tmpPeriod3Beg = _cursor.getString(_cursorIndexOfPeriod3Beg);
        }
        final String _tmpPeriod3End;
        if (_cursor.isNull(_cursorIndexOfPeriod3End)) {
          _tmpPeriod3End = null;
        } else {
          _tmpPeriod3End = _cursor.getString(_cursorIndexOfPeriod3End);
        }
        final String _tmpLicensePlate;
        if (_cursor.isNull(_cursorIndexOfLicensePlate)) {
          _tmpLicensePlate = null;
        } else {
          _tmpLicensePlate = _cursor.getString(_cursorIndexOfLicensePlate);
        }
        final String _tmpVin;
        if (_cursor.isNull(_cursorIndexOfVin)) {
          _tmpVin = null;
        } else {
          _tmpVin = _cursor.getString(_cursorIndexOfVin);
        }
        final String _tmpBodyNumber;
        if (_cursor.isNull(_cursorIndexOfBodyNumber)) {
          _tmpBodyNumber = null;
        } else {
          _tmpBodyNumber = _cursor.getString(_cursorIndexOfBodyNumber);
        }
        final String _tmpChassisNumber;
        if (_cursor.isNull(_cursorIndexOfChassisNumber)) {
          _tmpChassisNumber = null;
        } else {
          _tmpChassisNumber = _cursor.getString(_cursorIndexOfChassisNumber);
        }
        final String _tmpMarkCar;
        if (_cursor.isNull(_cursorIndexOfMarkCar)) {
          _tmpMarkCar = null;
        } else {
          _tmpMarkCar = _cursor.getString(_cursorIndexOfMarkCar);
        }
        final String _tmpModelCar;
        if (_cursor.isNull(_cursorIndexOfModelCar)) {
          _tmpModelCar = null;
        } else {
          _tmpModelCar = _cursor.getString(_cursorIndexOfModelCar);
        }
        // policyId is read back as text even though this query did not filter on it, so the
        // returned object carries its own policyId for later getPolicyWithId calls.
        final String _tmpPolicyId;
        if (_cursor.isNull(_cursorIndexOfPolicyId)) {
          _tmpPolicyId = null;
        } else {
          _tmpPolicyId = _cursor.getString(_cursorIndexOfPolicyId);
        }
        final String _tmpPolicyState;
        if (_cursor.isNull(_cursorIndexOfPolicyState)) {
          _tmpPolicyState = null;
        } else {
          _tmpPolicyState = _cursor.getString(_cursorIndexOfPolicyState);
        }
        final String _tmpPolicyStatusTUsе;
        if (_cursor.isNull(_cursorIndexOfPolicyStatusTUsе)) {
          _tmpPolicyStatusTUsе = null;
        } else {
          _tmpPolicyStatusTUsе = _cursor.getString(_cursorIndexOfPolicyStatusTUsе);
        }
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpPolicyName;
        if (_cursor.isNull(_cursorIndexOfPolicyName)) {
          _tmpPolicyName = null;
        } else {
          _tmpPolicyName = _cursor.getString(_cursorIndexOfPolicyName);
        }
        final boolean _tmpIsForFirstParticipant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsForFirstParticipant);
        _tmpIsForFirstParticipant = _tmp_1 != 0;
        final boolean _tmpIsDisagreeWithVIN;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDisagreeWithVIN);
        _tmpIsDisagreeWithVIN = _tmp_2 != 0;
        final boolean _tmpIsDisagreeWithBodyNumber;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsDisagreeWithBodyNumber);
        _tmpIsDisagreeWithBodyNumber = _tmp_3 != 0;
        final boolean _tmpIsDisagreeWithChassis;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsDisagreeWithChassis);
        _tmpIsDisagreeWithChassis = _tmp_4 != 0;
        final boolean _tmpIsDisagreeWithLicensePlate;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDisagreeWithLicensePlate);
        _tmpIsDisagreeWithLicensePlate = _tmp_5 != 0;
        final String _tmpLastUpdateDate;
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmpLastUpdateDate = null;
        } else {
          _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
        }
        // Builds the Policy from the first 31 columns; the id follows.
        _result = new Policy(_tmpPolicySerialKey,_tmpPolicyNumberKey,_tmpInsurerName,_tmpPolicyStateSecret,_tmpDateCreate,_tmpDateAgreementCreate,_tmpDateActionBeg,_tmpDateActionEnd,_tmpPeriod1Beg,_tmpPeriod1End,_tmpPeriod2Beg,_tmpPeriod2End,_tmpPeriod3Beg,_tmpPeriod3End,_tmpLicensePlate,_tmpVin,_tmpBodyNumber,_tmpChassisNumber,_tmpMarkCar,_tmpModelCar,_tmpPolicyId,_tmpPolicyState,_tmpPolicyStatusTUsе,_tmpUserId,_tmpPolicyName,_tmpIsForFirstParticipant,_tmpIsDisagreeWithVIN,_tmpIsDisagreeWithBodyNumber,_tmpIsDisagreeWithChassis,_tmpIsDisagreeWithLicensePlate,_tmpLastUpdateDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        _result.setId(_tmpId);
      } else {
        // No matching pair gives null.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor first, then query, in the same cleanup order as the other reads.
      _cursor.close();
      _statement.release();
    }
  }

  // Coroutine lookup by serial, number and userId together, so a row belonging to a different user
  // is not returned even when serial and number match.
  @Override
  public Object getPolicyWithSerialAndNumberAsync(final String policySerialKey,
      final String policyNumberKey, final String userId,
      final Continuation<? super Policy> continuation) {
    // Three AND conditions; a null in any of serial, number or userId binds NULL and the query
    // returns no row, so the continuation receives null.
    final String _sql = "SELECT * FROM policies WHERE policySerialKey = ? AND policyNumberKey = ? AND userId = ?";
    // Three argument slots, filled at positions 1, 2 and 3 in the same order as the placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    if (policySerialKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, policySerialKey);
    }
    _argIndex = 2;
    if (policyNumberKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, policyNumberKey);
    }
    // userId is bound last to match the third placeholder; reordering the WHERE conditions would
    // require reordering these binds.
    _argIndex = 3;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // The signal goes to CoroutinesRoom.execute with the read, as in the other async lookups.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Non-transactional read executed off the caller's thread; the result or any exception reaches
    // the caller through the continuation.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Policy>() {
      @Override
      public Policy call() throws Exception {
        // Queries with the already-bound three-argument statement; the statement stays bound until
        // released in finally.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfPolicySerialKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policySerialKey");
          final int _cursorIndexOfPolicyNumberKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policyNumberKey");
          final int _cursorIndexOfInsurerName = CursorUtil.getColumnIndexOrThrow(_cursor, "insurerName");
          final int _cursorIndexOfPolicyStateSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStateSecret");
          final int _cursorIndexOfDateCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreate");
          final int _cursorIndexOfDateAgreementCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAgreementCreate");
          final int _cursorIndexOfDateActionBeg = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionBeg");
          final int _cursorIndexOfDateActionEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionEnd");
          final int _cursorIndexOfPeriod1Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period1Beg");
          final int _cursorIndexOfPeriod1End = CursorUtil.getColumnIndexOrThrow(_cursor, "period1End");
          final int _cursorIndexOfPeriod2Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period2Beg");
          final int _cursorIndexOfPeriod2End = CursorUtil.getColumnIndexOrThrow(_cursor, "period2End");
          final int _cursorIndexOfPeriod3Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period3Beg");
          final int _cursorIndexOfPeriod3End = CursorUtil.getColumnIndexOrThrow(_cursor, "period3End");
          final int _cursorIndexOfLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlate");
          final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
          final int _cursorIndexOfBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyNumber");
          final int _cursorIndexOfChassisNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "chassisNumber");
          final int _cursorIndexOfMarkCar = CursorUtil.getColumnIndexOrThrow(_cursor, "markCar");
          final int _cursorIndexOfModelCar = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCar");
          final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policyId");
          final int _cursorIndexOfPolicyState = CursorUtil.getColumnIndexOrThrow(_cursor, "policyState");
          final int _cursorIndexOfPolicyStatusTUsе = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStatusTUs\u0435");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfPolicyName = CursorUtil.getColumnIndexOrThrow(_cursor, "policyName");
          final int _cursorIndexOfIsForFirstParticipant = CursorUtil.getColumnIndexOrThrow(_cursor, "isForFirstParticipant");
          final int _cursorIndexOfIsDisagreeWithVIN = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithVIN");
          final int _cursorIndexOfIsDisagreeWithBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithBodyNumber");
          final int _cursorIndexOfIsDisagreeWithChassis = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithChassis");
          final int _cursorIndexOfIsDisagreeWithLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithLicensePlate");
          final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final Policy _result;
          // One row at most is mapped; with serial, number and user all fixed, several matches
          // would still yield only the first.
          if(_cursor.moveToFirst()) {
            final String _tmpPolicySerialKey;
            if (_cursor.isNull(_cursorIndexOfPolicySerialKey)) {
              _tmpPolicySerialKey = null;
            } else {
              _tmpPolicySerialKey = _cursor.getString(_cursorIndexOfPolicySerialKey);
            }
            final String _tmpPolicyNumberKey;
            if (_cursor.isNull(_cursorIndexOfPolicyNumberKey)) {
              _tmpPolicyNumberKey = null;
            } else {
              _tmpPolicyNumberKey = _cursor.getString(_cursorIndexOfPolicyNumberKey);
            }
            final String _tmpInsurerName;
            if (_cursor.isNull(_cursorIndexOfInsurerName)) {
              _tmpInsurerName = null;
            } else {
              _tmpInsurerName = _cursor.getString(_cursorIndexOfInsurerName);
            }
            final boolean _tmpPolicyStateSecret;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPolicyStateSecret);
            _tmpPolicyStateSecret = _tmp != 0;
            final String _tmpDateCreate;
            if (_cursor.isNull(_cursorIndexOfDateCreate)) {
              _tmpDateCreate = null;
            } else {
              _tmpDateCreate = _cursor.getString(_cursorIndexOfDateCreate);
            }
            final String _tmpDateAgreementCreate;
            if (_cursor.isNull(_cursorIndexOfDateAgreementCreate)) {
              _tmpDateAgreementCreate = null;
            } else {
              _tmpDateAgreementCreate = _cursor.getString(_cursorIndexOfDateAgreementCreate);
            }
            final String _tmpDateActionBeg;
            if (_cursor.isNull(_cursorIndexOfDateActionBeg)) {
              _tmpDateActionBeg = null;
            } else {
              _tmpDateActionBeg = _cursor.getString(_cursorIndexOfDateActionBeg);
            }
            final String _tmpDateActionEnd;
            if (_cursor.isNull(_cursorIndexOfDateActionEnd)) {
              _tmpDateActionEnd = null;
            } else {
              _tmpDateActionEnd = _cursor.getString(_cursorIndexOfDateActionEnd);
            }
            final String _tmpPeriod1Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod1Beg)) {
              _tmpPeriod1Beg = null;
            } else {
              _tmpPeriod1Beg = _cursor.getString(_cursorIndexOfPeriod1Beg);
            }
            final String _tmpPeriod1End;
            if (_cursor.isNull(_cursorIndexOfPeriod1End)) {
              _tmpPeriod1End = null;
            } else {
              _tmpPeriod1End = _cursor.getString(_cursorIndexOfPeriod1End);
            }
            final String _tmpPeriod2Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod2Beg)) {
              _tmpPeriod2Beg = null;
            } else {
              _tmpPeriod2Beg = _cursor.getString(_cursorIndexOfPeriod2Beg);
            }
            final String _tmpPeriod2End;
            if (_cursor.isNull(_cursorIndexOfPeriod2End)) {
              _tmpPeriod2End = null;
            } else {
              _tmpPeriod2End = _cursor.getString(_cursorIndexOfPeriod2End);
            }
            final String _tmpPeriod3Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod3Beg)) {
              _tmpPeriod3Beg = null;
            } else {
              _tmpPeriod3Beg = _cursor.getString(_cursorIndexOfPeriod3Beg);
            }
            final String _tmpPeriod3End;
            if (_cursor.isNull(_cursorIndexOfPeriod3End)) {
              _tmpPeriod3End = null;
            } else {
              _tmpPeriod3End = _cursor.getString(_cursorIndexOfPeriod3End);
            }
            final String _tmpLicensePlate;
            if (_cursor.isNull(_cursorIndexOfLicensePlate)) {
              _tmpLicensePlate = null;
            } else {
              _tmpLicensePlate = _cursor.getString(_cursorIndexOfLicensePlate);
            }
            final String _tmpVin;
            if (_cursor.isNull(_cursorIndexOfVin)) {
              _tmpVin = null;
            } else {
              _tmpVin = _cursor.getString(_cursorIndexOfVin);
            }
            final String _tmpBodyNumber;
            if (_cursor.isNull(_cursorIndexOfBodyNumber)) {
              _tmpBodyNumber = null;
            } else {
              _tmpBodyNumber = _cursor.getString(_cursorIndexOfBodyNumber);
            }
            final String _tmpChassisNumber;
            if (_cursor.isNull(_cursorIndexOfChassisNumber)) {
              _tmpChassisNumber = null;
            } else {
              _tmpChassisNumber = _cursor.getString(_cursorIndexOfChassisNumber);
            }
            final String _tmpMarkCar;
            if (_cursor.isNull(_cursorIndexOfMarkCar)) {
              _tmpMarkCar = null;
            } else {
              _tmpMarkCar = _cursor.getString(_cursorIndexOfMarkCar);
            }
            final String _tmpModelCar;
            if (_cursor.isNull(_cursorIndexOfModelCar)) {
              _tmpModelCar = null;
            } else {
              _tmpModelCar = _cursor.getString(_cursorIndexOfModelCar);
            }
            final String _tmpPolicyId;
            if (_cursor.isNull(_cursorIndexOfPolicyId)) {
              _tmpPolicyId = null;
            } else {
              _tmpPolicyId = _cursor.getString(_cursorIndexOfPolicyId);
            }
            final String _tmpPolicyState;
            if (_cursor.isNull(_cursorIndexOfPolicyState)) {
              _tmpPolicyState = null;
            } else {
              _tmpPolicyState = _cursor.getString(_cursorIndexOfPolicyState);
            }
            final String _tmpPolicyStatusTUsе;
            if (_cursor.isNull(_cursorIndexOfPolicyStatusTUsе)) {
              _tmpPolicyStatusTUsе = null;
            } else {
              _tmpPolicyStatusTUsе = _cursor.getString(_cursorIndexOfPolicyStatusTUsе);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpPolicyName;
            if (_cursor.isNull(_cursorIndexOfPolicyName)) {
              _tmpPolicyName = null;
            } else {
              _tmpPolicyName = _cursor.getString(_cursorIndexOfPolicyName);
            }
            // The flag columns decode independently of each other; a row can have any combination
            // of the five set.
            final boolean _tmpIsForFirstParticipant;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsForFirstParticipant);
            _tmpIsForFirstParticipant = _tmp_1 != 0;
            final boolean _tmpIsDisagreeWithVIN;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDisagreeWithVIN);
            _tmpIsDisagreeWithVIN = _tmp_2 != 0;
            final boolean _tmpIsDisagreeWithBodyNumber;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDisagreeWithBodyNumber);
            _tmpIsDisagreeWithBodyNumber = _tmp_3 != 0;
            final boolean _tmpIsDisagreeWithChassis;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDisagreeWithChassis);
            _tmpIsDisagreeWithChassis = _tmp_4 != 0;
            final boolean _tmpIsDisagreeWithLicensePlate;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDisagreeWithLicensePlate);
            _tmpIsDisagreeWithLicensePlate = _tmp_5 != 0;
            final String _tmpLastUpdateDate;
            if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
              _tmpLastUpdateDate = null;
            } else {
              _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
            }
            // Same construction path; the id is attached right after.
            _result = new Policy(_tmpPolicySerialKey,_tmpPolicyNumberKey,_tmpInsurerName,_tmpPolicyStateSecret,_tmpDateCreate,_tmpDateAgreementCreate,_tmpDateActionBeg,_tmpDateActionEnd,_tmpPeriod1Beg,_tmpPeriod1End,_tmpPeriod2Beg,_tmpPeriod2End,_tmpPeriod3Beg,_tmpPeriod3End,_tmpLicensePlate,_tmpVin,_tmpBodyNumber,_tmpChassisNumber,_tmpMarkCar,_tmpModelCar,_tmpPolicyId,_tmpPolicyState,_tmpPolicyStatusTUsе,_tmpUserId,_tmpPolicyName,_tmpIsForFirstParticipant,_tmpIsDisagreeWithVIN,_tmpIsDisagreeWithBodyNumber,_tmpIsDisagreeWithChassis,_tmpIsDisagreeWithLicensePlate,_tmpLastUpdateDate);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            // The id is attached before the result leaves the callable, so the continuation never
            // sees a Policy missing its stored id.
            _result.setId(_tmpId);
          } else {
            _result = null;
          }
          // null here means no row matched all three values.
          return _result;
        } finally {
          // Cleanup runs inside the callable, after the read, on the thread that executed it.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns every row of policies for every user as a list, never null; an empty table gives an
  // empty list.
  @Override
  public List<Policy> getAll() {
    // No WHERE and no ORDER BY, so the list order is whatever order SQLite returns.
    final String _sql = "SELECT * FROM policies";
    // Zero arguments, since the query has no placeholders; the pooled object must still be
    // released.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Guards against calling this blocking read from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The whole table is read through one cursor on the calling thread.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfPolicySerialKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policySerialKey");
      final int _cursorIndexOfPolicyNumberKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policyNumberKey");
      final int _cursorIndexOfInsurerName = CursorUtil.getColumnIndexOrThrow(_cursor, "insurerName");
      final int _cursorIndexOfPolicyStateSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStateSecret");
      final int _cursorIndexOfDateCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreate");
      final int _cursorIndexOfDateAgreementCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAgreementCreate");
      final int _cursorIndexOfDateActionBeg = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionBeg");
      final int _cursorIndexOfDateActionEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionEnd");
      final int _cursorIndexOfPeriod1Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period1Beg");
      final int _cursorIndexOfPeriod1End = CursorUtil.getColumnIndexOrThrow(_cursor, "period1End");
      final int _cursorIndexOfPeriod2Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period2Beg");
      final int _cursorIndexOfPeriod2End = CursorUtil.getColumnIndexOrThrow(_cursor, "period2End");
      final int _cursorIndexOfPeriod3Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period3Beg");
      final int _cursorIndexOfPeriod3End = CursorUtil.getColumnIndexOrThrow(_cursor, "period3End");
      final int _cursorIndexOfLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlate");
      final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
      final int _cursorIndexOfBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyNumber");
      final int _cursorIndexOfChassisNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "chassisNumber");
      final int _cursorIndexOfMarkCar = CursorUtil.getColumnIndexOrThrow(_cursor, "markCar");
      final int _cursorIndexOfModelCar = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCar");
      final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policyId");
      final int _cursorIndexOfPolicyState = CursorUtil.getColumnIndexOrThrow(_cursor, "policyState");
      final int _cursorIndexOfPolicyStatusTUsе = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStatusTUs\u0435");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
      final int _cursorIndexOfPolicyName = CursorUtil.getColumnIndexOrThrow(_cursor, "policyName");
      final int _cursorIndexOfIsForFirstParticipant = CursorUtil.getColumnIndexOrThrow(_cursor, "isForFirstParticipant");
      final int _cursorIndexOfIsDisagreeWithVIN = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithVIN");
      final int _cursorIndexOfIsDisagreeWithBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithBodyNumber");
      final int _cursorIndexOfIsDisagreeWithChassis = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithChassis");
      final int _cursorIndexOfIsDisagreeWithLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithLicensePlate");
      final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The list is pre-sized to the cursor's row count, so for 3 rows it starts with capacity 3
      // and adding all of them never regrows it.
      final List<Policy> _result = new ArrayList<Policy>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits row 0 first and returns false
      // after the last one; an empty cursor skips the loop entirely.
      while(_cursor.moveToNext()) {
        // A new Policy is built for every row, so the objects in the list share no state with each
        // other.
        final Policy _item;
        final String _tmpPolicySerialKey;
        if (_cursor.isNull(_cursorIndexOfPolicySerialKey)) {
          _tmpPolicySerialKey = null;
        } else {
          _tmpPolicySerialKey = _cursor.getString(_cursorIndexOfPolicySerialKey);
        }
        final String _tmpPolicyNumberKey;
        if (_cursor.isNull(_cursorIndexOfPolicyNumberKey)) {
          _tmpPolicyNumberKey = null;
        } else {
          _tmpPolicyNumberKey = _cursor.getString(_cursorIndexOfPolicyNumberKey);
        }
        final String _tmpInsurerName;
        if (_cursor.isNull(_cursorIndexOfInsurerName)) {
          _tmpInsurerName = null;
        } else {
          _tmpInsurerName = _cursor.getString(_cursorIndexOfInsurerName);
        }
        // Each row decodes its own flags; the temporary ints are scoped to this iteration.
        final boolean _tmpPolicyStateSecret;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfPolicyStateSecret);
        _tmpPolicyStateSecret = _tmp != 0;
        final String _tmpDateCreate;
        if (_cursor.isNull(_cursorIndexOfDateCreate)) {
          _tmpDateCreate = null;
        } else {
          _tmpDateCreate = _cursor.getString(_cursorIndexOfDateCreate);
        }
        final String _tmpDateAgreementCreate;
        if (_cursor.isNull(_cursorIndexOfDateAgreementCreate)) {
          _tmpDateAgreementCreate = null;
        } else {
          _tmpDateAgreementCreate = _cursor.getString(_cursorIndexOfDateAgreementCreate);
        }
        final String _tmpDateActionBeg;
        if (_cursor.isNull(_cursorIndexOfDateActionBeg)) {
          _tmpDateActionBeg = null;
        } else {
          _tmpDateActionBeg = _cursor.getString(_cursorIndexOfDateActionBeg);
        }
        final String _tmpDateActionEnd;
        if (_cursor.isNull(_cursorIndexOfDateActionEnd)) {
          _tmpDateActionEnd = null;
        } else {
          _tmpDateActionEnd = _cursor.getString(_cursorIndexOfDateActionEnd);
        }
        final String _tmpPeriod1Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod1Beg)) {
          _tmpPeriod1Beg = null;
        } else {
          _tmpPeriod1Beg = _cursor.getString(_cursorIndexOfPeriod1Beg);
        }
        final String _tmpPeriod1End;
        if (_cursor.isNull(_cursorIndexOfPeriod1End)) {
          _tmpPeriod1End = null;
        } else {
          _tmpPeriod1End = _cursor.getString(_cursorIndexOfPeriod1End);
        }
        final String _tmpPeriod2Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod2Beg)) {
          _tmpPeriod2Beg = null;
        } else {
          _tmpPeriod2Beg = _cursor.getString(_cursorIndexOfPeriod2Beg);
        }
        final String _tmpPeriod2End;
        if (_cursor.isNull(_cursorIndexOfPeriod2End)) {
          _tmpPeriod2End = null;
        } else {
          _tmpPeriod2End = _cursor.getString(_cursorIndexOfPeriod2End);
        }
        final String _tmpPeriod3Beg;
        if (_cursor.isNull(_cursorIndexOfPeriod3Beg)) {
          _tmpPeriod3Beg = null;
        } else {
          _tmpPeriod3Beg = _cursor.getString(_cursorIndexOfPeriod3Beg);
        }
        final String _tmpPeriod3End;
        if (_cursor.isNull(_cursorIndexOfPeriod3End)) {
          _tmpPeriod3End = null;
        } else {
          _tmpPeriod3End = _cursor.getString(_cursorIndexOfPeriod3End);
        }
        final String _tmpLicensePlate;
        if (_cursor.isNull(_cursorIndexOfLicensePlate)) {
          _tmpLicensePlate = null;
        } else {
          _tmpLicensePlate = _cursor.getString(_cursorIndexOfLicensePlate);
        }
        final String _tmpVin;
        if (_cursor.isNull(_cursorIndexOfVin)) {
          _tmpVin = null;
        } else {
          _tmpVin = _cursor.getString(_cursorIndexOfVin);
        }
        final String _tmpBodyNumber;
        if (_cursor.isNull(_cursorIndexOfBodyNumber)) {
          _tmpBodyNumber = null;
        } else {
          _tmpBodyNumber = _cursor.getString(_cursorIndexOfBodyNumber);
        }
        final String _tmpChassisNumber;
        if (_cursor.isNull(_cursorIndexOfChassisNumber)) {
          _tmpChassisNumber = null;
        } else {
          _tmpChassisNumber = _cursor.getString(_cursorIndexOfChassisNumber);
        }
        final String _tmpMarkCar;
        if (_cursor.isNull(_cursorIndexOfMarkCar)) {
          _tmpMarkCar = null;
        } else {
          _tmpMarkCar = _cursor.getString(_cursorIndexOfMarkCar);
        }
        final String _tmpModelCar;
        if (_cursor.isNull(_cursorIndexOfModelCar)) {
          _tmpModelCar = null;
        } else {
          _tmpModelCar = _cursor.getString(_cursorIndexOfModelCar);
        }
        final String _tmpPolicyId;
        if (_cursor.isNull(_cursorIndexOfPolicyId)) {
          _tmpPolicyId = null;
        } else {
          _tmpPolicyId = _cursor.getString(_cursorIndexOfPolicyId);
        }
        final String _tmpPolicyState;
        if (_cursor.isNull(_cursorIndexOfPolicyState)) {
          _tmpPolicyState = null;
        } else {
          _tmpPolicyState = _cursor.getString(_cursorIndexOfPolicyState);
        }
        final String _tmpPolicyStatusTUsе;
        if (_cursor.isNull(_cursorIndexOfPolicyStatusTUsе)) {
          _tmpPolicyStatusTUsе = null;
        } else {
          _tmpPolicyStatusTUsе = _cursor.getString(_cursorIndexOfPolicyStatusTUsе);
        }
        final String _tmpUserId;
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _tmpUserId = null;
        } else {
          _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        }
        final String _tmpPolicyName;
        if (_cursor.isNull(_cursorIndexOfPolicyName)) {
          _tmpPolicyName = null;
        } else {
          _tmpPolicyName = _cursor.getString(_cursorIndexOfPolicyName);
        }
        final boolean _tmpIsForFirstParticipant;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsForFirstParticipant);
        _tmpIsForFirstParticipant = _tmp_1 != 0;
        final boolean _tmpIsDisagreeWithVIN;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsDisagreeWithVIN);
        _tmpIsDisagreeWithVIN = _tmp_2 != 0;
        final boolean _tmpIsDisagreeWithBodyNumber;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfIsDisagreeWithBodyNumber);
        _tmpIsDisagreeWithBodyNumber = _tmp_3 != 0;
        final boolean _tmpIsDisagreeWithChassis;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfIsDisagreeWithChassis);
        _tmpIsDisagreeWithChassis = _tmp_4 != 0;
        final boolean _tmpIsDisagreeWithLicensePlate;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfIsDisagreeWithLicensePlate);
        _tmpIsDisagreeWithLicensePlate = _tmp_5 != 0;
        final String _tmpLastUpdateDate;
        if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
          _tmpLastUpdateDate = null;
        } else {
          _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
        }
        // Constructed per row from that row's 31 non-id columns; the id is set just below before
        // the item is added.
        _item = new Policy(_tmpPolicySerialKey,_tmpPolicyNumberKey,_tmpInsurerName,_tmpPolicyStateSecret,_tmpDateCreate,_tmpDateAgreementCreate,_tmpDateActionBeg,_tmpDateActionEnd,_tmpPeriod1Beg,_tmpPeriod1End,_tmpPeriod2Beg,_tmpPeriod2End,_tmpPeriod3Beg,_tmpPeriod3End,_tmpLicensePlate,_tmpVin,_tmpBodyNumber,_tmpChassisNumber,_tmpMarkCar,_tmpModelCar,_tmpPolicyId,_tmpPolicyState,_tmpPolicyStatusTUsе,_tmpUserId,_tmpPolicyName,_tmpIsForFirstParticipant,_tmpIsDisagreeWithVIN,_tmpIsDisagreeWithBodyNumber,_tmpIsDisagreeWithChassis,_tmpIsDisagreeWithLicensePlate,_tmpLastUpdateDate);
        final Integer _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getInt(_cursorIndexOfId);
        }
        // The id is set before the item goes into the list, so every listed Policy carries its
        // stored id or null.
        _item.setId(_tmpId);
        // Items are appended in cursor order, so list index 0 is the first row SQLite returned.
        _result.add(_item);
      }
      // Returned only after the loop has consumed the cursor; the finally then closes it and
      // releases the query.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Coroutine read of all policies whose userId equals the argument; unlike getAll it filters by
  // user.
  @Override
  public Object getAllAsync(final String userId, final Continuation<? super List<Policy>> continuation) {
    // A null userId binds NULL and matches no row, so the continuation receives an empty list
    // rather than the rows with no user.
    final String _sql = "SELECT * FROM policies WHERE userId = ?";
    // One argument slot, bound at position 1 below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    // Passed to CoroutinesRoom.execute together with the read callable.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs as a non-transactional read; the finished list reaches the caller through the
    // continuation.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<Policy>>() {
      @Override
      public List<Policy> call() throws Exception {
        // The cursor is opened inside the callable with the statement bound on the caller's
        // thread.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Index lookup happens once for the whole result set, before the row loop.
          final int _cursorIndexOfPolicySerialKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policySerialKey");
          final int _cursorIndexOfPolicyNumberKey = CursorUtil.getColumnIndexOrThrow(_cursor, "policyNumberKey");
          final int _cursorIndexOfInsurerName = CursorUtil.getColumnIndexOrThrow(_cursor, "insurerName");
          final int _cursorIndexOfPolicyStateSecret = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStateSecret");
          final int _cursorIndexOfDateCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateCreate");
          final int _cursorIndexOfDateAgreementCreate = CursorUtil.getColumnIndexOrThrow(_cursor, "dateAgreementCreate");
          final int _cursorIndexOfDateActionBeg = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionBeg");
          final int _cursorIndexOfDateActionEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateActionEnd");
          final int _cursorIndexOfPeriod1Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period1Beg");
          final int _cursorIndexOfPeriod1End = CursorUtil.getColumnIndexOrThrow(_cursor, "period1End");
          final int _cursorIndexOfPeriod2Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period2Beg");
          final int _cursorIndexOfPeriod2End = CursorUtil.getColumnIndexOrThrow(_cursor, "period2End");
          final int _cursorIndexOfPeriod3Beg = CursorUtil.getColumnIndexOrThrow(_cursor, "period3Beg");
          final int _cursorIndexOfPeriod3End = CursorUtil.getColumnIndexOrThrow(_cursor, "period3End");
          final int _cursorIndexOfLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "licensePlate");
          final int _cursorIndexOfVin = CursorUtil.getColumnIndexOrThrow(_cursor, "vin");
          final int _cursorIndexOfBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "bodyNumber");
          final int _cursorIndexOfChassisNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "chassisNumber");
          final int _cursorIndexOfMarkCar = CursorUtil.getColumnIndexOrThrow(_cursor, "markCar");
          final int _cursorIndexOfModelCar = CursorUtil.getColumnIndexOrThrow(_cursor, "modelCar");
          final int _cursorIndexOfPolicyId = CursorUtil.getColumnIndexOrThrow(_cursor, "policyId");
          final int _cursorIndexOfPolicyState = CursorUtil.getColumnIndexOrThrow(_cursor, "policyState");
          final int _cursorIndexOfPolicyStatusTUsе = CursorUtil.getColumnIndexOrThrow(_cursor, "policyStatusTUs\u0435");
          final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "userId");
          final int _cursorIndexOfPolicyName = CursorUtil.getColumnIndexOrThrow(_cursor, "policyName");
          final int _cursorIndexOfIsForFirstParticipant = CursorUtil.getColumnIndexOrThrow(_cursor, "isForFirstParticipant");
          final int _cursorIndexOfIsDisagreeWithVIN = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithVIN");
          final int _cursorIndexOfIsDisagreeWithBodyNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithBodyNumber");
          final int _cursorIndexOfIsDisagreeWithChassis = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithChassis");
          final int _cursorIndexOfIsDisagreeWithLicensePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "isDisagreeWithLicensePlate");
          final int _cursorIndexOfLastUpdateDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUpdateDate");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // Pre-sized from the cursor count; for a user with no policies the count is 0 and an
          // empty list is returned.
          final List<Policy> _result = new ArrayList<Policy>(_cursor.getCount());
          // Visits every matching row in cursor order.
          while(_cursor.moveToNext()) {
            final Policy _item;
            final String _tmpPolicySerialKey;
            if (_cursor.isNull(_cursorIndexOfPolicySerialKey)) {
              _tmpPolicySerialKey = null;
            } else {
              _tmpPolicySerialKey = _cursor.getString(_cursorIndexOfPolicySerialKey);
            }
            final String _tmpPolicyNumberKey;
            if (_cursor.isNull(_cursorIndexOfPolicyNumberKey)) {
              _tmpPolicyNumberKey = null;
            } else {
              _tmpPolicyNumberKey = _cursor.getString(_cursorIndexOfPolicyNumberKey);
            }
            final String _tmpInsurerName;
            if (_cursor.isNull(_cursorIndexOfInsurerName)) {
              _tmpInsurerName = null;
            } else {
              _tmpInsurerName = _cursor.getString(_cursorIndexOfInsurerName);
            }
            // Flags decode per row with the nonzero-is-true rule.
            final boolean _tmpPolicyStateSecret;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPolicyStateSecret);
            _tmpPolicyStateSecret = _tmp != 0;
            final String _tmpDateCreate;
            if (_cursor.isNull(_cursorIndexOfDateCreate)) {
              _tmpDateCreate = null;
            } else {
              _tmpDateCreate = _cursor.getString(_cursorIndexOfDateCreate);
            }
            final String _tmpDateAgreementCreate;
            if (_cursor.isNull(_cursorIndexOfDateAgreementCreate)) {
              _tmpDateAgreementCreate = null;
            } else {
              _tmpDateAgreementCreate = _cursor.getString(_cursorIndexOfDateAgreementCreate);
            }
            final String _tmpDateActionBeg;
            if (_cursor.isNull(_cursorIndexOfDateActionBeg)) {
              _tmpDateActionBeg = null;
            } else {
              _tmpDateActionBeg = _cursor.getString(_cursorIndexOfDateActionBeg);
            }
            final String _tmpDateActionEnd;
            if (_cursor.isNull(_cursorIndexOfDateActionEnd)) {
              _tmpDateActionEnd = null;
            } else {
              _tmpDateActionEnd = _cursor.getString(_cursorIndexOfDateActionEnd);
            }
            final String _tmpPeriod1Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod1Beg)) {
              _tmpPeriod1Beg = null;
            } else {
              _tmpPeriod1Beg = _cursor.getString(_cursorIndexOfPeriod1Beg);
            }
            final String _tmpPeriod1End;
            if (_cursor.isNull(_cursorIndexOfPeriod1End)) {
              _tmpPeriod1End = null;
            } else {
              _tmpPeriod1End = _cursor.getString(_cursorIndexOfPeriod1End);
            }
            final String _tmpPeriod2Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod2Beg)) {
              _tmpPeriod2Beg = null;
            } else {
              _tmpPeriod2Beg = _cursor.getString(_cursorIndexOfPeriod2Beg);
            }
            final String _tmpPeriod2End;
            if (_cursor.isNull(_cursorIndexOfPeriod2End)) {
              _tmpPeriod2End = null;
            } else {
              _tmpPeriod2End = _cursor.getString(_cursorIndexOfPeriod2End);
            }
            final String _tmpPeriod3Beg;
            if (_cursor.isNull(_cursorIndexOfPeriod3Beg)) {
              _tmpPeriod3Beg = null;
            } else {
              _tmpPeriod3Beg = _cursor.getString(_cursorIndexOfPeriod3Beg);
            }
            final String _tmpPeriod3End;
            if (_cursor.isNull(_cursorIndexOfPeriod3End)) {
              _tmpPeriod3End = null;
            } else {
              _tmpPeriod3End = _cursor.getString(_cursorIndexOfPeriod3End);
            }
            final String _tmpLicensePlate;
            if (_cursor.isNull(_cursorIndexOfLicensePlate)) {
              _tmpLicensePlate = null;
            } else {
              _tmpLicensePlate = _cursor.getString(_cursorIndexOfLicensePlate);
            }
            final String _tmpVin;
            if (_cursor.isNull(_cursorIndexOfVin)) {
              _tmpVin = null;
            } else {
              _tmpVin = _cursor.getString(_cursorIndexOfVin);
            }
            final String _tmpBodyNumber;
            if (_cursor.isNull(_cursorIndexOfBodyNumber)) {
              _tmpBodyNumber = null;
            } else {
              _tmpBodyNumber = _cursor.getString(_cursorIndexOfBodyNumber);
            }
            final String _tmpChassisNumber;
            if (_cursor.isNull(_cursorIndexOfChassisNumber)) {
              _tmpChassisNumber = null;
            } else {
              _tmpChassisNumber = _cursor.getString(_cursorIndexOfChassisNumber);
            }
            final String _tmpMarkCar;
            if (_cursor.isNull(_cursorIndexOfMarkCar)) {
              _tmpMarkCar = null;
            } else {
              _tmpMarkCar = _cursor.getString(_cursorIndexOfMarkCar);
            }
            final String _tmpModelCar;
            if (_cursor.isNull(_cursorIndexOfModelCar)) {
              _tmpModelCar = null;
            } else {
              _tmpModelCar = _cursor.getString(_cursorIndexOfModelCar);
            }
            final String _tmpPolicyId;
            if (_cursor.isNull(_cursorIndexOfPolicyId)) {
              _tmpPolicyId = null;
            } else {
              _tmpPolicyId = _cursor.getString(_cursorIndexOfPolicyId);
            }
            final String _tmpPolicyState;
            if (_cursor.isNull(_cursorIndexOfPolicyState)) {
              _tmpPolicyState = null;
            } else {
              _tmpPolicyState = _cursor.getString(_cursorIndexOfPolicyState);
            }
            final String _tmpPolicyStatusTUsе;
            if (_cursor.isNull(_cursorIndexOfPolicyStatusTUsе)) {
              _tmpPolicyStatusTUsе = null;
            } else {
              _tmpPolicyStatusTUsе = _cursor.getString(_cursorIndexOfPolicyStatusTUsе);
            }
            final String _tmpUserId;
            if (_cursor.isNull(_cursorIndexOfUserId)) {
              _tmpUserId = null;
            } else {
              _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
            }
            final String _tmpPolicyName;
            if (_cursor.isNull(_cursorIndexOfPolicyName)) {
              _tmpPolicyName = null;
            } else {
              _tmpPolicyName = _cursor.getString(_cursorIndexOfPolicyName);
            }
            final boolean _tmpIsForFirstParticipant;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsForFirstParticipant);
            _tmpIsForFirstParticipant = _tmp_1 != 0;
            final boolean _tmpIsDisagreeWithVIN;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsDisagreeWithVIN);
            _tmpIsDisagreeWithVIN = _tmp_2 != 0;
            final boolean _tmpIsDisagreeWithBodyNumber;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsDisagreeWithBodyNumber);
            _tmpIsDisagreeWithBodyNumber = _tmp_3 != 0;
            final boolean _tmpIsDisagreeWithChassis;
            final int _tmp_4;
            _tmp_4 = _cursor.getInt(_cursorIndexOfIsDisagreeWithChassis);
            _tmpIsDisagreeWithChassis = _tmp_4 != 0;
            final boolean _tmpIsDisagreeWithLicensePlate;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfIsDisagreeWithLicensePlate);
            _tmpIsDisagreeWithLicensePlate = _tmp_5 != 0;
            final String _tmpLastUpdateDate;
            if (_cursor.isNull(_cursorIndexOfLastUpdateDate)) {
              _tmpLastUpdateDate = null;
            } else {
              _tmpLastUpdateDate = _cursor.getString(_cursorIndexOfLastUpdateDate);
            }
            // One Policy per matching row, built from the 31 non-id columns.
            _item = new Policy(_tmpPolicySerialKey,_tmpPolicyNumberKey,_tmpInsurerName,_tmpPolicyStateSecret,_tmpDateCreate,_tmpDateAgreementCreate,_tmpDateActionBeg,_tmpDateActionEnd,_tmpPeriod1Beg,_tmpPeriod1End,_tmpPeriod2Beg,_tmpPeriod2End,_tmpPeriod3Beg,_tmpPeriod3End,_tmpLicensePlate,_tmpVin,_tmpBodyNumber,_tmpChassisNumber,_tmpMarkCar,_tmpModelCar,_tmpPolicyId,_tmpPolicyState,_tmpPolicyStatusTUsе,_tmpUserId,_tmpPolicyName,_tmpIsForFirstParticipant,_tmpIsDisagreeWithVIN,_tmpIsDisagreeWithBodyNumber,_tmpIsDisagreeWithChassis,_tmpIsDisagreeWithLicensePlate,_tmpLastUpdateDate);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            // Attaches the row's id, which stays null if the stored id is NULL.
            _item.setId(_tmpId);
            // Appended in cursor order; no de-duplication happens, so each matching row produces
            // its own item.
            _result.add(_item);
          }
          // The complete list, possibly empty, is the value the suspend function resumes with.
          return _result;
        } finally {
          // Cursor and pooled query are released even if mapping a row throws mid-loop.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Reports the type converters this DAO depends on; none are needed because every column maps
  // directly to String, boolean or Integer, so an empty list is returned.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
