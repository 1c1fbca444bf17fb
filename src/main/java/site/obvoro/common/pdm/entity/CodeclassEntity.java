package site.obvoro.common.pdm.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import cn.cerc.db.core.EntityKey;
import site.obvoro.common.core.entity.AppUpdateEntity;

/** A code class: the coding rules of a part category, its code length, serial length and the last code given. */
@Entity
@Table(name = "codeclass")
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
public class CodeclassEntity extends AppUpdateEntity {
    @Id
    @Column
    private Long UID_;
    @Column(name = "帐套代码")
    private String CorpNo_;
    @Column(name = "类别代码")
    private String Code_;
    @Column(name = "类别名称")
    private String Name_;
    @Column(name = "编码长度")
    private Integer MaxLength_;
    @Column(name = "流水码长度")
    private Integer FlowLen_;
    @Column(name = "最后流水码")
    private String ClassifyLastNo_;
    @Column(name = "生效否")
    private Boolean Final_;

    public void setCorpNo_(String corpNo_) {
        CorpNo_ = corpNo_;
    }

    public void setCode_(String code_) {
        Code_ = code_;
    }

    public void setName_(String name_) {
        Name_ = name_;
    }

    public void setMaxLength_(Integer maxLength_) {
        MaxLength_ = maxLength_;
    }

    public Integer getFlowLen_() {
        return FlowLen_ == null ? 0 : FlowLen_;
    }

    public void setFlowLen_(Integer flowLen_) {
        FlowLen_ = flowLen_;
    }

    public void setFinal_(Boolean final_) {
        Final_ = final_;
    }

    public void setClassifyLastNo_(String classifyLastNo_) {
        ClassifyLastNo_ = classifyLastNo_;
    }

    /** Keeps the last part code given by the class's serial. */
    public void setTextClassifyLastNo_(String partCode) {
        ClassifyLastNo_ = partCode;
    }

    /** The serial (the trailing digits) of the last code given, when that code holds the text; else 0. */
    public int getTextClassifyLastNo_(String text) {
        String last = ClassifyLastNo_ == null ? "" : ClassifyLastNo_;
        if (last.isEmpty() || !last.contains(text))
            return 0;
        int i = last.length();
        while (i > 0 && Character.isDigit(last.charAt(i - 1)))
            i--;
        String digits = last.substring(i);
        return digits.isEmpty() || digits.length() > 9 ? 0 : Integer.parseInt(digits);
    }
}
