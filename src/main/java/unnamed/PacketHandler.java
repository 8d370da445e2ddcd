package unnamed;

/**
 * Decides which commands a handler deals with; handles and accepts are queried separately.
 */
public interface PacketHandler {
    /**
     * Проверка возможности обработки команды
     *
     * @param cmd Команда для проверки
     * @return true если обработчик может обработать команду
     */
    boolean handles(Command2 cmd);

    /**
     * Проверка готовности принять команду
     *
     * @param cmd Команда для проверки
     * @return true если обработчик готов принять команду
     */
    boolean accepts(Command2 cmd);
}
