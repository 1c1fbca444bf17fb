/*
 * Maps a row of salary_dept_acc, keyed by company and department code. It holds one debit account
 * code, and one credit account code for each of pension, unemployment, medical, birth, injury and
 * housing. The class offers setters only, the two key fields included, so it serves to write rows
 * rather than read them.
 */
package site.obvoro.common.hr.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import cn.cerc.mis.ado.CustomEntity;

/** The accounts a department's salary and social insurance are booked to. */
@Entity
@Table(name = "salary_dept_acc")
@EntityKey(fields = { "corp_no_", "dept_code_" }, corpNo = true)
public class SalaryDeptAccEntity extends CustomEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String corp_no_;
    @Column(name = "部门代码")
    private String dept_code_;
    // One debit account stands for the department against the six separate credit accounts below.
    @Column(name = "借方科目")
    private String dr_acc_code_;
    // All account codes are plain text; nothing here checks that they exist in AccType2.
    @Column(name = "养老保险贷方科目")
    private String cr_pension_code_;
    @Column(name = "失业保险贷方科目")
    private String cr_unemployment_code_;
    @Column(name = "医疗保险贷方科目")
    private String cr_medical_code_;
    @Column(name = "生育保险贷方科目")
    private String cr_birth_code_;
    @Column(name = "工伤保险贷方科目")
    private String cr_injury_code_;
    @Column(name = "住房公积金贷方科目")
    private String cr_housing_code_;

    // setCorp_no_ and setDept_code_ set the two key fields, so changing either points the entity
    // at another row key.
    public void setCorp_no_(String corp_no_) {
        this.corp_no_ = corp_no_;
    }

    public void setDept_code_(String dept_code_) {
        this.dept_code_ = dept_code_;
    }

    public void setDr_acc_code_(String dr_acc_code_) {
        this.dr_acc_code_ = dr_acc_code_;
    }

    public void setCr_pension_code_(String cr_pension_code_) {
        this.cr_pension_code_ = cr_pension_code_;
    }

    public void setCr_unemployment_code_(String cr_unemployment_code_) {
        this.cr_unemployment_code_ = cr_unemployment_code_;
    }

    public void setCr_medical_code_(String cr_medical_code_) {
        this.cr_medical_code_ = cr_medical_code_;
    }

    public void setCr_birth_code_(String cr_birth_code_) {
        this.cr_birth_code_ = cr_birth_code_;
    }

    public void setCr_injury_code_(String cr_injury_code_) {
        this.cr_injury_code_ = cr_injury_code_;
    }

    // cr_housing_code_ is the housing fund credit account, the last of the six credit codes.
    public void setCr_housing_code_(String cr_housing_code_) {
        this.cr_housing_code_ = cr_housing_code_;
    }
}
