/*
 * Holds the state of an auto-debit form: three fixed identifiers, display names and schedule
 * options that can travel in an Android Bundle, plus event fields for the schedule being edited.
 * The Bundle constructor and toBundle use the same private keys, so a form can be passed between
 * screens and rebuilt. Only the identifier, name, scheduler and schedule-type fields make that
 * trip; the event fields stay on the original object.
 */
package com.bm.sc.bebasbayar.helper;

import android.os.Bundle;
import android.support.annotation.NonNull;

public class AutoDebitFormFactory {

  /**
   * The Bundle constructor and toBundle must agree on these keys, so renaming one stops saved
   * forms from being restored.
   */
  private static final String K_SID = "adff:ksid";
  private static final String K_GID = "adff:kgid";
  private static final String K_PID = "adff:kpid";
  private static final String K_GN = "adff:kgn";
  private static final String K_PN = "adff:kpn";
  private static final String K_SCHI = "adff:schi";
  private static final String K_SCHT = "adff:scht";

  /**
   * The identifiers are final and are set only by a constructor.
   */
  private final String segment_id;
  private final String group_id;
  private final String product_id;

  private String group_name = "";
  private String product_name = "";
  /**
   * This field has no default and stays null until set; the Bundle constructor can also leave it
   * null when the key is absent.
   */
  private String[] schedule_type;
  private String scheduler_id = "";

  /**
   * toBundle does not write the event fields, and they start as null.
   */
  private String eventSubject;
  private String eventScheduleType;
  private String eventScheduleStart;
  private String eventScheduleEnd;
  private String eventBillinfo1;
  private String eventBillinfo2;
  private String eventBillinfo3;
  private Double eventNominal;
  private String eventRemark;

  public AutoDebitFormFactory(String segment_id, String group_id, String product_id) {
    this.segment_id = segment_id;
    this.group_id = group_id;
    this.product_id = product_id;
  }

  public AutoDebitFormFactory(@NonNull Bundle bundle) {
    // Missing keys become empty strings, which matches the field defaults.
    this(bundle.getString(K_SID, ""), bundle.getString(K_GID, ""), bundle.getString(K_PID, ""));
    setGroup_name(bundle.getString(K_GN, ""));
    setProduct_name(bundle.getString(K_PN, ""));
    setScheduler_id(bundle.getString(K_SCHI, ""));
    // getStringArray returns null when the key is absent, so schedule_type can be null after
    // restoring.
    setSchedule_type(bundle.getStringArray(K_SCHT));
  }

  public String getSegment_id() {
    return segment_id;
  }

  public String getGroup_id() {
    return group_id;
  }

  public String getProduct_id() {
    return product_id;
  }

  public String getGroup_name() {
    return group_name;
  }

  public void setGroup_name(String group_name) {
    this.group_name = group_name;
  }

  public String getProduct_name() {
    return product_name;
  }

  public void setProduct_name(String product_name) {
    this.product_name = product_name;
  }

  public String[] getSchedule_type() {
    return schedule_type;
  }

  /**
   * Because this is varargs, a call with no arguments stores an empty array, while passing a null
   * array stores null. The array is kept as given, not copied.
   */
  public void setSchedule_type(String... schedule_type) {
    this.schedule_type = schedule_type;
  }

  public String getScheduler_id() {
    return scheduler_id;
  }

  public void setScheduler_id(String scheduler_id) {
    this.scheduler_id = scheduler_id;
  }

  public String getEventSubject() {
    return eventSubject;
  }

  public void setEventSubject(String eventSubject) {
    this.eventSubject = eventSubject;
  }

  public String getEventScheduleType() {
    return eventScheduleType;
  }

  public void setEventScheduleType(String eventScheduleType) {
    this.eventScheduleType = eventScheduleType;
  }

  public String getEventScheduleStart() {
    return eventScheduleStart;
  }

  public void setEventScheduleStart(String eventScheduleStart) {
    this.eventScheduleStart = eventScheduleStart;
  }

  public String getEventScheduleEnd() {
    return eventScheduleEnd;
  }

  public void setEventScheduleEnd(String eventScheduleEnd) {
    this.eventScheduleEnd = eventScheduleEnd;
  }

  public String getEventBillinfo1() {
    return eventBillinfo1;
  }

  public void setEventBillinfo1(String eventBillinfo1) {
    this.eventBillinfo1 = eventBillinfo1;
  }

  public String getEventBillinfo2() {
    return eventBillinfo2;
  }

  public void setEventBillinfo2(String eventBillinfo2) {
    this.eventBillinfo2 = eventBillinfo2;
  }

  public String getEventBillinfo3() {
    return eventBillinfo3;
  }

  public void setEventBillinfo3(String eventBillinfo3) {
    this.eventBillinfo3 = eventBillinfo3;
  }

  public Double getEventNominal() {
    return eventNominal;
  }

  public void setEventNominal(Double eventNominal) {
    this.eventNominal = eventNominal;
  }

  public String getEventRemark() {
    return eventRemark;
  }

  public void setEventRemark(String eventRemark) {
    this.eventRemark = eventRemark;
  }

  /**
   * Only the seven keyed fields are written, so a form rebuilt from this bundle has null event
   * fields and a null nominal.
   */
  public Bundle toBundle() {
    Bundle b = new Bundle();
    b.putString(K_SID, this.getSegment_id());
    b.putString(K_GID, this.getGroup_id());
    b.putString(K_PID, this.getProduct_id());
    b.putString(K_GN, this.getGroup_name());
    b.putString(K_PN, this.getProduct_name());
    b.putString(K_SCHI, this.getScheduler_id());
    b.putStringArray(K_SCHT, this.getSchedule_type());

    return b;
  }

  @Override
  public String toString() {
    // Reuses the bundle, so the text shows exactly the fields that survive a round trip.
    return this.toBundle().toString();
  }
}
