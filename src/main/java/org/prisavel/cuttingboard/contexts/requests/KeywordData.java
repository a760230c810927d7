package org.prisavel.cuttingboard.contexts.requests;

import org.prisavel.cuttingboard.interfaces.configuration.KeywordCoIf;
import org.prisavel.cuttingboard.model.keywords.Keyword;
import org.slf4j.Logger;

/** Data request (editing copy) of a keyword; the keyword class is held as the managed-object class. */
public class KeywordData extends MoData implements KeywordCoIf {
    public KeywordData() {
        super();
    }

    @Override
    public Logger getLogger() { return logger_c; }

    @SuppressWarnings("unchecked")
    @Override
    public Class<? extends Keyword> getKeywordClass() {
        Class<?> moClass = getMoClass();
        return (moClass != null && Keyword.class.isAssignableFrom(moClass)) ? (Class<? extends Keyword>) moClass : null;
    }

    public void setKeywordClass(Class<? extends Keyword> keywordClass) { setMoClass(keywordClass); }
}
