/*
 * Declares message templates with Russian default texts. Messages holds the instance that
 * LocalizableFactory creates, and callers such as LongOperationExecutor get formatted strings from
 * it for cancellation and duplicate-submission errors.
 */
package com.e1c.g5rt.server.operations.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
public interface IMessageList {
    /**
     * Messages instance. Accesses the messages in appropriate localization.
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Длительная операция {0} была отменена.")
    String operationCancelled(String operationId);

    /**
     * Placeholders follow the parameter order, and mergeDuplicate passes the new operation's
     * values before the existing operation's.
     */
    @RuString("Создаётся длительная операция с clientOperationId={0} area={1}. Но уже существует длительная операция с таким же clientOperationId и с area={2}.")
    String wrongArea(String clientOperationId, String area, String existingArea);

    @RuString("Создаётся длительная операция с clientOperationId={0} и описанием \"{1}\". Но уже существует длительная операция с таким же clientOperationId и с описанием \"{2}\".")
    String wrongDescr(String clientOperationId, String description, String existingDescription);
}
