/*
 * Maps the log record of one imported sheet: company, target form, file name, counts of accepted
 * and refused rows, importing user and time. The key is company plus UID_, so each import stands
 * as its own record. Every field is written through setters, and nothing here fills a field
 * automatically.
 */
package site.obvoro.common.core.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** A sheet a user imported: the form it went to, its name, and how many rows were taken or refused. */
@Entity
@Table(name = "t_import_file")
@EntityKey(fields = { "corp_no_", "UID_" }, corpNo = true)
public class ImportFileEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "导入表单")
    private String form_code_;
    @Column(name = "文件名称")
    private String file_name_;
    // succeed_ and fail_ are primitive ints, so they start at 0 and never hold null.
    @Column(name = "成功笔数")
    private int succeed_;
    @Column(name = "失败笔数")
    private int fail_;
    @Column(name = "导入人员")
    private String user_code_;
    // create_time_ is a plain String, and its format is whatever the caller passes to
    // setCreate_time_.
    @Column(name = "导入时间")
    private String create_time_;

    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setForm_code_(String form_code_) {
        this.form_code_ = form_code_;
    }

    public void setFile_name_(String file_name_) {
        this.file_name_ = file_name_;
    }

    public void setSucceed_(int succeed_) {
        this.succeed_ = succeed_;
    }

    public void setFail_(int fail_) {
        this.fail_ = fail_;
    }

    public void setUser_code_(String user_code_) {
        this.user_code_ = user_code_;
    }

    public void setCreate_time_(String create_time_) {
        this.create_time_ = create_time_;
    }
}
